/*
 * Checks SignalingAgent's rules for choosing between its SSP and SIP workers: no mode switch
 * during a call, SSP forced when start runs without SIP support, an SSP invite pulling the agent
 * back from SIP, and a SIP invite ended while an SSP call is open. SspFixture's start, open,
 * events and peer bob drive each case, and the mode is read from the announced events and from
 * TestSupport.rtcMode().
 */
package cube.media;

import static cube.media.TestSupport.rtcMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cube.impl.rtc.RTCService;
import cube.impl.signaling.sip.CubeSipCore;
import cube.service.call.CallDirection;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SignalingAgent's rules between the SSP and SIP workers, the mode listeners and RTCService. */
@RunWith(RobolectricTestRunner.class)
public class SignalingAgentTest extends SspFixture {

    @Test
    public void switchModeIsRefusedDuringACallAndAllowedAfter() throws Exception {
        start(true);
        SignalingAgent agent = SignalingAgent.getInstance();
        open(true);
        // With a call open the switch is refused and no mode event is sent.
        assertFalse(agent.switchMode(SignalingAgent.MODE_SIP));
        assertFalse(events.has("mode SIP"));
        // Ending the call with bob lets the same switch succeed, announce SIP and set RTC's mode.
        agent.sendEnd("bob");
        assertTrue(agent.switchMode(SignalingAgent.MODE_SIP));
        assertTrue(events.has("mode SIP"));
        assertEquals("SIP", rtcMode());
    }

    @Test
    public void withoutSipSupportSspIsForced() throws Exception {
        start(false);
        // RTC is put in SIP mode first, so the switch below must actively bring it back.
        RTCService.getInstance().onModeChanged(SignalingMode.SIP);
        // The switch still returns true, but the mode announced and applied is SSP.
        assertTrue(SignalingAgent.getInstance().switchMode(SignalingAgent.MODE_SIP));
        assertTrue(events.has("mode SSP"));
        assertEquals("SSP", rtcMode());
        open(true);
        // A call opened afterwards reaches bob as an SSP invite-notify.
        bob.expect("invite-notify");
    }

    @Test
    public void incomingSspInviteSwitchesFromSipMode() throws Exception {
        start(true);
        assertTrue(SignalingAgent.getInstance().switchMode(SignalingAgent.MODE_SIP));
        bob.send("invite", "alice", "sdp", BOB_SDP);
        // The SSP invite switches the mode to SSP and is reported as incoming from bob.
        TestSupport.waitFor(() -> events.has("mode SSP") && events.has("invite Incoming bob"));
        assertEquals("SSP", rtcMode());
    }

    @Test
    public void sipInviteDuringAnSspCallIsEnded() throws Exception {
        start(true);
        SignalingAgent agent = SignalingAgent.getInstance();
        SipWorker sip = agent.getSipWorker();
        // The SIP core, as far as the worker's sendEnd reaches it.
        List<String> core = new CopyOnWriteArrayList<>();
        // The proxy records each method name called on the core and returns 0 for int results and
        // null otherwise, so the worker's calls neither reach a network nor fail.
        TestSupport.setField(sip, "core", Proxy.newProxyInstance(CubeSipCore.class.getClassLoader(), new Class<?>[]{CubeSipCore.class},
                (proxy, method, args) -> {
                    core.add(method.getName());
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        // Marked registered, the worker handles the invite as a live SIP endpoint would.
        TestSupport.setField(sip, "registered", true);
        Events sipEvents = new Events();
        agent.addSipListener(sipEvents);
        open(true);

        // During an open SSP call, the incoming SIP invite is terminated, no SIP listener hears of
        // it, and the mode stays SSP.
        agent.onInvite(sip, CallDirection.Incoming, "carol", BOB_SDP);
        assertTrue(core.contains("sendTerminate"));
        assertTrue(sipEvents.list.isEmpty());
        assertEquals("SSP", rtcMode());
    }

    @Test
    public void setMutedMutesTheCallsAudio() throws Exception {
        start(false);
        open(true);
        SignalingAgent.getInstance().setMuted(true);
        // Muting disables RTC's audio; unmuting enables it again.
        assertFalse(RTCService.getInstance().isAudioEnabled());
        SignalingAgent.getInstance().setMuted(false);
        assertTrue(RTCService.getInstance().isAudioEnabled());
    }
}
