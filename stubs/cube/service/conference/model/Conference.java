// Stand-in for the SDK engine's conference model; status maps each member's cubeId to its MemberStatus.
package cube.service.conference.model;

import cube.service.group.GroupType;

import java.util.HashMap;
import java.util.Map;

public class Conference {

    public String conferenceId;
    public String number;
    public String host;
    public Map<String, Object> status = new HashMap<>();
    public GroupType type;
    public boolean isMux;
}
