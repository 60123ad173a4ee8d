// Stand-in for the SDK engine's session: the logged-in user and the calls and conferences under way.
package cube.service;

import cube.service.call.model.CallSession;
import cube.service.conference.model.ConferenceSession;
import cube.service.user.UserState;
import cube.service.user.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CubeSession {

    public User user;
    public UserState userState = UserState.None;
    public CallSession call;
    public ConferenceSession conference;
    public Map<String, Object> callSessions = new ConcurrentHashMap<>();
    public Map<String, Object> conferences = new ConcurrentHashMap<>();

    public User getUser() {
        return user;
    }

    public boolean isConference() {
        return conference != null;
    }
}
