/*
 * Runs SipCallServiceImpl's conference calls end to end against sipp processes on the loopback,
 * with a context lacking the "cert" asset so the SIP worker speaks TCP on 5060. Each test starts
 * the engine through TestSupport, launches a sipp scenario, places calls through call(), which
 * registers the service and attaches listener, and asserts on the ordered strings the listener
 * records. tearDown cancels the service's pending call timeouts before stopAll resets TestSupport
 * and kills every process started, so neither a timer nor a sipp instance outlives its test.
 */
package cube.media;

import static cube.media.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import cube.impl.connection.ConnectionService;
import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.impl.rtc.VideoType;
import cube.impl.signaling.sip.CubeSipCore;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceSession;
import cube.service.conference.model.MemberStatus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sip.ListeningPoint;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Conference calls over SIP against sipp (stubs/sipp) on the loopback, on TCP: the app context
 * here has no "cert" asset.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallServiceImplTest {

    /**
     * Static so the static stopAll, also used by SipWorkerTest, can kill whatever any test
     * started.
     */
    static final List<Process> processes = new ArrayList<>();

    /**
     * Synchronized because callbacks add to it while the test thread polls it through waitFor.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** The sessions the listener was given, one an event. */
    final List<ConferenceSession> sessions = Collections.synchronizedList(new ArrayList<>());

    /** The app's conference listener: each event as a string. */
    final ConferenceListener listener = new ConferenceListener() {
        public void onConferenceJoined(ConferenceSession session) {
            events.add("joined");
            sessions.add(session);
        }

        public void onConferenceLeft(ConferenceSession session) {
        }

        public void onConferenceStarted(ConferenceSession session) {
            events.add("started");
            sessions.add(session);
        }

        public void onConferenceEnded(ConferenceSession session) {
            events.add("ended");
            sessions.add(session);
        }

        public void onConferenceUpdated(ConferenceSession session) {
        }

        public void onConferenceMuted(ConferenceSession session) {
        }

        public void onConferenceFailed(ConferenceSession session, CubeError error) {
            events.add("failed " + error.code);
        }
    };

    /** The app without its assets: SipWorker finds no "cert" and uses TCP on 5060. */
    static Context noCert() {
        // A wrapper around the application whose assets are the system's, which hold no "cert".
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }

            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself keeps code that asks for the application context
                // from reaching the real assets.
                return this;
            }
        };
    }

    /** Starts command, stopped after the test, and waits until port takes connections. */
    static void start(int port, String... command) throws Exception {
        // Output is discarded so a full pipe cannot stall the process.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // The port is probed every 50 ms; after 10 s the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    static void sipp(String scenario) throws Exception {
        // sipp plays the scenario from stubs/sipp on the loopback port 5060 over TCP, exiting
        // after 60 s at most.
        start(5060, "sipp", "-sf", "stubs/sipp/" + scenario, "-t", "t1", "-i", "127.0.0.1", "-p", "5060", "-nostdin", "-timeout", "60s");
    }

    static void stopAll() throws Exception {
        // TestSupport is reset first, then each process is destroyed and awaited so port 5060 is
        // free when the next test starts sipp.
        TestSupport.reset();
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
        processes.clear();
    }

    @After
    public void tearDown() throws Exception {
        // A call's 20 s timeout still armed at a test's end must not fire into later tests.
        java.lang.reflect.Method cancel = SipCallServiceImpl.class.getDeclaredMethod("cancelAllTimeouts");
        // The method is private, so reflection must open it before the call.
        cancel.setAccessible(true);
        cancel.invoke(SipCallServiceImpl.getInstance());
        stopAll();
    }

    /** Registers the service and places alice's call to conference 1000 on this machine. */
    SipCallServiceImpl call() {
        return call("c1", "1000");
    }

    /** Places alice's call to the conference with this id and number on this machine. */
    SipCallServiceImpl call(String conferenceId, String number) {
        SipCallServiceImpl service = SipCallServiceImpl.getInstance();
        service.register();
        service.setLicense(new CubeLicense());
        service.addConferenceListener(listener);
        Conference conference = new Conference();
        conference.conferenceId = conferenceId;
        conference.number = number;
        // Host, number and the member's SIP name and password are all that makeCall needs to
        // register and invite on this machine.
        conference.host = "127.0.0.1";
        MemberStatus member = new MemberStatus();
        member.sipName = "alice";
        member.sipPassword = "secret";
        conference.status.put("alice", member);
        service.makeCall(conference, false);
        return service;
    }

    @Test
    public void callRegistersInvitesJoinsAndEndsWithBye() throws Exception {
        TestSupport.startEngine(noCert(), "alice", true, 0);
        sipp("conference.xml");
        // The listening socket on 4004 lets the connection to ResponderService.serviceName
        // complete, which the wait below needs.
        try (ServerSocket responder = new ServerSocket(4004, 1, InetAddress.getLoopbackAddress())) {
            SipCallServiceImpl service = call();
            TestSupport.waitFor(() -> events.contains("joined") && ConnectionService.getInstance().isConnected(ResponderService.serviceName));
            // started comes before joined, each once.
            assertEquals(Arrays.asList("started", "joined"), events);
            // The INVITE carried the gathered offer; the conference's answer, in the offer's
            // profile and codec, reached RTC, which connected with it.
            RTCService rtc = RTCService.getInstance();
            CubeSipCore core = (CubeSipCore) field(SignalingAgent.getInstance().getSipWorker(), "core");
            // The SDP the core sent equals RTC's local one, and the answer it received is exactly
            // what RTC was given.
            assertEquals(field(rtc, "localSdp"), core.getLocalSDP());
            assertEquals(core.getRemoteSDP(), field(rtc, "remoteSdp"));
            // The answer keeps the offer's UDP/TLS/RTP/SAVPF profile and payload 111 as Opus.
            assertTrue(core.getRemoteSDP().contains("UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2"));
            assertEquals(true, field(rtc, "connected"));

            service.terminateCall("c1");
            TestSupport.waitFor(() -> events.size() == 3);
            // Terminating the call adds exactly one event, ended.
            assertEquals("ended", events.get(2));

            // The next conference on the same server, called as soon as the last one ended.
            call("c2", "1001");
            // The second call repeats the started and joined pair on the same sipp process.
            TestSupport.waitFor(() -> events.size() == 5);
            assertEquals(Arrays.asList("started", "joined", "ended", "started", "joined"), events);
        }
    }

    @Test
    public void conferenceCallingTheMemberIsAnsweredJoinedOnceAndEndedByItsBye() throws Exception {
        TestSupport.startEngine(noCert(), "alice", true, 0);
        SipCallServiceImpl service = SipCallServiceImpl.getInstance();
        service.register();
        service.addConferenceListener(listener);
        SspFixture.Events sip = new SspFixture.Events();
        SignalingAgent.getInstance().addSipListener(sip);
        // The core that start() built listens on the loopback; the conference calls it there.
        int port = ((ListeningPoint) field(field(SignalingAgent.getInstance().getSipWorker(), "core"), "point")).getPort();
        // sipp makes one call (-m 1) to the user alice and then exits.
        Process conference = new ProcessBuilder("sipp", "-sf", "stubs/sipp/member-call.xml", "-t", "t1", "-i", "127.0.0.1", "-m", "1", "-s", "alice", "-nostdin", "-timeout", "30s", "127.0.0.1:" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(conference);
        TestSupport.waitFor(() -> events.contains("started"));
        // The host answers the invite by opening RTC as callee.
        RTCService.getInstance().open("1000", VideoType.CAMERA.type, false, false, false, TestSupport.engine().getCubeConfig());
        TestSupport.waitFor(() -> events.contains("ended") && sip.has("end 1000 BYE"));
        // sipp exits with 0 only when its scenario ran through, BYE included.
        assertEquals(0, conference.waitFor());
        assertEquals(Arrays.asList("started", "joined", "ended"), events);
        // Each is the session of the invite, kept under its number.
        ConferenceSession session = (ConferenceSession) TestSupport.engine().getSession().conferences.get("1000");
        assertNotNull(session);
        // The same session object, the one stored under "1000", comes with all three events, so
        // one invite yields a single join.
        assertEquals(Arrays.asList(session, session, session), sessions);
        // The SIP listener sees invite, incall and the end caused by BYE, in that order.
        assertEquals(Arrays.asList("invite Incoming 1000", "incall Incoming 1000", "end 1000 BYE"), sip.list);
    }

    @Test
    public void refusedRegistrationAndRefusedInviteFailTheCall() throws Exception {
        TestSupport.startEngine(noCert(), "alice", true, 0);
        sipp("refuse-register.xml");
        call();
        TestSupport.waitFor(() -> !events.isEmpty());
        // A refused REGISTER fails the call with UnRegister and nothing else, no started.
        assertEquals(Arrays.asList("failed " + CubeErrorCode.UnRegister.code), events);
        // Called again at once, the REGISTER reaches the registrar and is refused again.
        call("c2", "1001");
        TestSupport.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("failed " + CubeErrorCode.UnRegister.code, "failed " + CubeErrorCode.UnRegister.code), events);

        // tearDown is called by hand so the next sipp scenario can take port 5060 in the same
        // test.
        tearDown();
        events.clear();
        TestSupport.startEngine(noCert(), "alice", true, 0);
        sipp("busy.xml");
        call();
        TestSupport.waitFor(() -> events.size() == 2);
        // Here registration passes and the conference starts, but its refusal arrives as
        // AlreadyInCalling.
        assertEquals(Arrays.asList("started", "failed " + CubeErrorCode.AlreadyInCalling.code), events);
        // Called again at once, the conference is reached and refuses again.
        call("c2", "1001");
        TestSupport.waitFor(() -> events.size() == 4);
        // The second call gives the same pair of events as the first.
        assertEquals(events.subList(0, 2), events.subList(2, 4));
    }

    @Test
    public void makeCallIsRefusedWhenNotLoggedInAndDuringAnSspCall() throws Exception {
        TestSupport.startEngine(noCert(), null, true, 0);
        call();
        TestSupport.waitFor(() -> !events.isEmpty());
        // Without a logged-in user the call fails with UnRegister and no server is needed.
        assertEquals(Arrays.asList("failed " + CubeErrorCode.UnRegister.code), events);

        events.clear();
        TestSupport.startEngine(noCert(), "alice", true, 0);
        JSONObject invite = new JSONObject("{user: {cubeId: bob}, sdp: 'v=0'}");
        // An SSP invite-notify from bob, dispatched straight to the SSP worker, puts the engine in
        // an SSP call.
        SignalingAgent.getInstance().getSspWorker().dispatchMessage("SignalingService", "invite-notify", new JSONObject("{code: 200}"), invite);
        call();
        TestSupport.waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("failed " + CubeErrorCode.AlreadyInCalling.code), events);
    }

    @Test
    public void callTimesOutWhenTheRegistrarNeverAnswers() throws Exception {
        TestSupport.startEngine(noCert(), "alice", true, 0);
        // Takes the connection and the REGISTER, answers nothing.
        try (ServerSocket registrar = new ServerSocket(5060, 1, InetAddress.getLoopbackAddress())) {
            call();
            // Sleeping 19 s covers most of the 20 s call timeout, leaving waitFor the rest.
            Thread.sleep(19000);
            TestSupport.waitFor(() -> !events.isEmpty());
            assertEquals(Arrays.asList("failed " + CubeErrorCode.CallTimeout.code), events);
        }
    }
}
