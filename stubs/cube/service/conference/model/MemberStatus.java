// Stand-in for the SDK engine's conference member model: the member's SIP account.
package cube.service.conference.model;

public class MemberStatus {

    public String sipName;
    public String sipPassword;
}
