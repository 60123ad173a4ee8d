/*
 * Each test calls start(false), then drives calls with open(true), which sends an invite, and
 * open(false), which answers a waiting incoming call, as the commands that follow show. The peer
 * is played through bob's send and expect on named commands. Tests wait on the events log for the
 * text the app side records, such as "incall Outgoing bob" or "rtc closed". The cases cover
 * trickle and SIP offer timing, early candidates, crossing invites, a second connection of the
 * same user, an unreadable ICE setting, the invite timeout and a lost connection.
 */
package cube.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.connection.ConnectionService;
import cube.impl.rtc.RTCService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One-to-one calls between the module (alice) and bob over the signalling-server stand-in, through
 * SignalingAgent, CallSignaling, RTCService and the RTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSignalingTest extends SspFixture {

    @Test
    public void outgoingCallRingsConnectsConsultsAndEndsWithThePeersBye() throws Exception {
        start(false);
        open(true);
        // Trickle mode: the offer goes out as invite, its candidate after it.
        JSONObject invite = bob.expect("invite-notify");
        assertEquals("alice", invite.getJSONObject("user").getString("cubeId"));
        assertTrue(invite.getString("sdp").contains("m=audio"));
        assertTrue(bob.expect("candidate-notify").getJSONObject("candidate").getString("candidate").contains("typ host"));
        TestSupport.waitFor(() -> events.has("ringing bob"));

        // The peer's candidate is sent before its answer, so the code must handle a candidate that
        // arrives ahead of the remote SDP.
        bob.send("candidate", "alice", "candidate", new JSONObject(CANDIDATE));
        bob.send("answer", "alice", "sdp", BOB_SDP);
        TestSupport.waitFor(() -> events.has("incall Outgoing bob") && events.has("rtc connected"));

        // An outgoing CLOSE_VIDEO goes out as operation "close", and an incoming video "open"
        // comes back as OPEN_VIDEO.
        SignalingAgent.getInstance().sendMediaConsult("bob", MEDIA_OPERATE.CLOSE_VIDEO);
        assertEquals("close", bob.expect("consult-notify").getJSONObject("consult").getString("operation"));
        bob.send("consult", "alice", "consult", new JSONObject().put("version", "1.0").put("media", "video").put("operation", "open"));
        TestSupport.waitFor(() -> events.has("consult bob OPEN_VIDEO"));

        bob.send("bye", "alice");
        // A bye from the peer ends the call as BYE and also closes RTC.
        TestSupport.waitFor(() -> events.has("end bob BYE") && events.has("rtc closed"));
    }

    @Test
    public void incomingCallAfterAnOutgoingOneHoldsItsEarlyCandidateUntilAnsweredInCall() throws Exception {
        start(false);
        open(true);
        bob.expect("invite-notify");
        bob.send("answer", "alice", "sdp", BOB_SDP);
        bob.send("candidate", "alice", "candidate", new JSONObject(CANDIDATE));
        TestSupport.waitFor(() -> events.has("rtc connected"));
        bob.send("bye", "alice");
        TestSupport.waitFor(() -> events.has("rtc closed"));

        // Clearing the log lets the waits below match only the events of the second call.
        events.list.clear();
        bob.send("invite", "alice", "sdp", BOB_SDP);
        // This candidate arrives before the local answer and is reported as "candidate bob" while
        // it waits.
        bob.send("candidate", "alice", "candidate", new JSONObject(CANDIDATE));
        TestSupport.waitFor(() -> events.has("invite Incoming bob") && events.has("candidate bob"));

        open(false);
        assertTrue(bob.expect("answer-notify").getString("sdp").contains("m=audio"));
        TestSupport.waitFor(() -> events.has("rtc connected"));

        // A local end on a connected call sends bye and is recorded as BYE_ACK.
        SignalingAgent.getInstance().sendEnd("bob");
        bob.expect("bye-notify");
        assertTrue(events.has("end bob BYE_ACK") && events.has("rtc closed"));
    }

    @Test
    public void peerCancelBeforeTheAnswerEndsTheCall() throws Exception {
        start(false);
        open(true);
        bob.expect("invite-notify");
        // A cancel before any answer ends the call as CANCEL.
        bob.send("cancel", "alice");
        TestSupport.waitFor(() -> events.has("end bob CANCEL") && events.has("rtc closed"));
    }

    @Test
    public void crossingInvitesBecomeAnAnsweredIncomingCall() throws Exception {
        start(false);
        // Holding the worker keeps bob's invite-notify from being handled until alice has sent
        // her own invite: both invites cross at the server.
        synchronized (SignalingAgent.getInstance().getSspWorker()) {
            bob.send("invite", "alice", "sdp", BOB_SDP);
            bob.expect("invite-ack");
            open(true);
        }
        // The answer carries the peer's own offer SDP, which shows the local side answered the
        // incoming invite instead of keeping its own.
        assertEquals(BOB_SDP, bob.expect("answer-notify").getString("sdp"));
        TestSupport.waitFor(() -> events.has("incall Incoming bob"));
    }

    @Test
    public void answerOrCancelOnTheUsersOtherConnectionEndsTheCallHere() throws Exception {
        start(false);
        // A second connection with the same user id as the local side; its answer or cancel is
        // mirrored here as *_BY_OTHER.
        Peer other = new Peer("alice");
        bob.send("invite", "alice", "sdp", BOB_SDP);
        TestSupport.waitFor(() -> events.has("invite Incoming bob"));
        other.send("answer", "bob", "sdp", BOB_SDP);
        TestSupport.waitFor(() -> events.has("end bob ANSWER_BY_OTHER"));
        // Idle again here: the next call goes out.
        open(true);
        bob.expect("invite-notify");
        // Ending before the peer answers sends cancel rather than bye.
        SignalingAgent.getInstance().sendEnd("bob");
        bob.expect("cancel-notify");

        events.list.clear();
        bob.send("invite", "alice", "sdp", BOB_SDP);
        TestSupport.waitFor(() -> events.has("invite Incoming bob"));
        other.send("cancel", "bob");
        TestSupport.waitFor(() -> events.has("end bob CANCEL_BY_OTHER"));
        other.close();
    }

    @Test
    public void anUnreadableIceListLeavesTheInviteItsPeerAndOffer() throws Exception {
        start(false);
        // An ICE server value that cannot be parsed is written to the preferences before the call
        // opens, and the offer must still go out.
        RuntimeEnvironment.getApplication().getSharedPreferences("cube", 0).edit().putString("iceServer", "none").commit();
        open(true);
        assertTrue(bob.expect("invite-notify").getString("sdp").contains("m=audio"));
    }

    @Test
    public void unansweredInviteEndsAfter20Seconds() throws Exception {
        start(false);
        open(true);
        bob.expect("invite-notify");
        // Checking that no end has fired after 15 s bounds the timeout from below, and the wait
        // that follows sees it fire.
        Thread.sleep(15000);
        assertFalse(events.has("end bob CANCEL_ACK"));
        TestSupport.waitFor(() -> events.has("end bob CANCEL_ACK") && events.has("rtc closed"));
    }

    @Test
    public void withoutConnectionTheInviteFailsAsNetworkNotReachableAndRtcCloses() throws Exception {
        start(false);
        // Once the server is down and the connection flag has dropped, open fails at once with
        // code 1001 and closes RTC.
        server.stop();
        TestSupport.waitFor(() -> !ConnectionService.getInstance().isConnected("SignalingService"));
        open(true);
        assertTrue(events.has("failed bob 1001") && events.has("rtc closed"));
    }

    @Test
    public void reverseCallAndNoAnswerFromTheServerReachTheApp() throws Exception {
        start(false);
        CallSignaling ssp = SignalingAgent.getInstance().getSspWorker();
        JSONObject ok = new JSONObject().put("code", 200).put("desc", "OK");
        // Messages are dispatched straight into CallSignaling without the network; the third
        // argument is the status and the fourth the payload.
        ssp.dispatchMessage("SignalingService", "reverse-call", ok, new JSONObject().put("caller", "bob").put("sdp", BOB_SDP));
        ssp.dispatchMessage("SignalingService", "no-answer", ok, new JSONObject().put("caller", "bob").put("displayName", "Bob").put("isVideo", true));
        assertTrue(events.has("reverse bob") && events.has("another bob Bob true"));
    }

    @Test
    public void inSipModeTheOfferGoesOutOnlyAfterGathering() throws Exception {
        start(false);
        RTCService.getInstance().onModeChanged(SignalingMode.SIP);
        open(true);
        assertTrue(bob.expect("invite-notify").getString("sdp").contains("m=audio"));
        // In SIP mode the local candidate is gathered before the invite is reported, and no
        // separate candidate-notify is sent.
        assertTrue(events.list.indexOf("rtc candidate") < events.list.indexOf("invite Outgoing bob"));
        assertFalse(bob.commands.contains("candidate-notify"));
    }
}
