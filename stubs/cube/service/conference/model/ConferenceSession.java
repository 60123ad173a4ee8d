// Stand-in for the SDK engine's conference session model.
package cube.service.conference.model;

public class ConferenceSession {

    public Conference conference;
    public boolean videoEnabled;

    public Conference getConference() {
        return conference;
    }
}
