/*
 * Callbacks for a conference session's life cycle: joined, left, started, ended, updated and
 * muted, plus a failure callback with a CubeError.
 */
package cube.media;

import cube.service.common.model.CubeError;
import cube.service.conference.model.ConferenceSession;

public interface ConferenceListener {

    void onConferenceJoined(ConferenceSession session);

    void onConferenceLeft(ConferenceSession session);

    void onConferenceStarted(ConferenceSession session);

    void onConferenceEnded(ConferenceSession session);

    void onConferenceUpdated(ConferenceSession session);

    void onConferenceMuted(ConferenceSession session);

    void onConferenceFailed(ConferenceSession session, CubeError error);
}
