/*
 * Base class for SSP call tests that boots a local signalling server, starts the engine as alice
 * against it and opens a raw socket for bob. start must run first, because it creates the server
 * whose port both the engine and Peer use. It also registers one Events recorder with
 * SignalingAgent and RTCService after the engine restarts, since TestSupport.reset drops the old
 * singletons and their listeners. Events turns every callback into a string in arrival order, so a
 * test waits with TestSupport.waitFor and events.has. Peer writes and reads one JSON object per
 * line as bob does. tearDown resets the engine before closing bob's socket and the server.
 */
package cube.media;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.rtc.RTCService;
import cube.impl.rtc.VideoType;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import server.SignalingServer;

/**
 * The module runs as user alice, connected to the signalling-server stand-in; bob is a user the
 * test drives over the same server, one JSON object a line. The test plays the app: it listens to
 * SSP signalling and RTC events.
 */
abstract class SspFixture {

    /** Bob's SDP, as his offer or his answer. */
    static final String BOB_SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    /**
     * An ICE candidate in JSON for bob to send; its sdpMid "audio" and sdpMLineIndex 0 point at
     * the single audio m-line of BOB_SDP.
     */
    static final String CANDIDATE = "{\"sdpMid\":\"audio\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 9 typ host\"}";

    /**
     * JUnit makes a new fixture instance per test, so each test starts with an empty event list.
     */
    final Events events = new Events();
    /**
     * Both stay null until start runs; tearDown checks for null so a test that failed before or
     * inside start still tears down.
     */
    SignalingServer server;
    Peer bob;

    void start(boolean sip) throws Exception {
        server = new SignalingServer();
        server.start(0);
        if (sip) {
            // Without a network the SIP worker starts without its core: these tests use no SIP stack.
            ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            shadowOf(manager).setActiveNetworkInfo(null);
        }
        // startEngine resets the singletons first, so the listeners below must be added after it,
        // on the fresh SignalingAgent and RTCService instances; added earlier they would be lost.
        TestSupport.startEngine("alice", sip, server.getPort());
        SignalingAgent.getInstance().addSspListener(events);
        SignalingAgent.getInstance().addModeListener(events);
        RTCService.getInstance().addListener(events);
        bob = new Peer("bob");
        // waitFor idles the main looper between checks, so work the engine posts there can run; it
        // fails after 10 s.
        TestSupport.waitFor(() -> server.isConnected("alice") && server.isConnected("bob"));
    }

    @After
    public void tearDown() throws Exception {
        // The engine is stopped and its singletons reset before bob's socket and the server close.
        TestSupport.reset();
        if (null != bob) {
            bob.close();
        }
        if (null != server) {
            server.stop();
        }
    }

    /** Opens RTC for a call with bob, as caller or as callee. */
    void open(boolean initiator) {
        // The two false flags turn video and mux off. Config is read from the running engine, so
        // start must have run.
        RTCService.getInstance().open("bob", VideoType.CAMERA.type, false, false, initiator, TestSupport.engine().getCubeConfig());
    }

    /** Signalling and RTC events, one string each, in the order they came. */
    static class Events extends CallAdapter implements ModeChangeListener {

        /**
         * A copy-on-write list because callbacks can arrive on socket or timer threads while the
         * test thread reads the list.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        /**
         * Matches the whole string exactly, e.g. "incall " + direction + " bob". An event fired
         * twice appears twice in list but passes has just once.
         */
        boolean has(String event) {
            return list.contains(event);
        }

        @Override
        public void onModeChanged(SignalingMode mode) {
            list.add("mode " + mode);
        }

        @Override
        public void onInvite(SignalingWorker worker, CallDirection direction, String peer, String sdp) {
            list.add("invite " + direction + " " + peer);
        }

        @Override
        public void onRinging(SignalingWorker worker, String peer) {
            list.add("ringing " + peer);
        }

        @Override
        public void onInCall(SignalingWorker worker, CallDirection direction, String peer, String sdp) {
            list.add("incall " + direction + " " + peer);
        }

        @Override
        public void onEnd(SignalingWorker worker, String peer, CallAction action) {
            list.add("end " + peer + " " + action);
        }

        /**
         * Records nothing, so a test cannot wait on progress.
         */
        @Override
        public void onProgress(SignalingWorker worker, String peer) {
        }

        @Override
        public void onSignalingFailed(SignalingWorker worker, String peer, CubeError error) {
            // The entry ends with the error's code, so a test can tell failures apart by code.
            list.add("failed " + peer + " " + error.code);
        }

        @Override
        public void onCandidate(SignalingWorker worker, String peer, JSONObject candidate) {
            list.add("candidate " + peer);
        }

        @Override
        public void onMediaConsult(SignalingWorker worker, String peer, MEDIA_OPERATE operate) {
            list.add("consult " + peer + " " + operate);
        }

        @Override
        public void onReverseCall(SignalingWorker worker, String peer, String sdp) {
            list.add("reverse " + peer);
        }

        @Override
        public void onAnotherCall(SignalingWorker worker, String peer, String name, boolean video) {
            // The entry holds peer, name and the video flag in that order, e.g. "another bob Bob
            // false".
            list.add("another " + peer + " " + name + " " + video);
        }

        @Override
        public void onCandidateCreated(JSONObject candidate) {
            list.add("rtc candidate");
        }

        @Override
        public void onConnected() {
            list.add("rtc connected");
        }

        @Override
        public void onRtcClosed() {
            list.add("rtc closed");
        }
    }

    /** A connection of cubeId to the server that the test writes and reads. */
    class Peer {

        /**
         * Every command expect reads, including those it skips, in order, so a test can check what
         * bob was sent before the one it waited for.
         */
        final List<String> commands = new ArrayList<>();
        private final Socket socket;
        private final BufferedReader in;

        Peer(String cubeId) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            // The 10 s read timeout makes expect throw SocketTimeoutException rather than block
            // forever.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The first line only names the user, as the engine's own connection does.
            write(new JSONObject().put("cubeId", cubeId));
        }

        /** Sends command to cubeId with the given key-value pairs as data. */
        void send(String command, String cubeId, Object... pairs) throws Exception {
            // pairs alternate key and value, e.g. send(c, "alice", "sdp", BOB_SDP) puts
            // {"cubeId":"alice","sdp":BOB_SDP} under data. An odd count throws
            // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
            JSONObject data = new JSONObject().put("cubeId", cubeId);
            for (int i = 0; i < pairs.length; i += 2) {
                data.put((String) pairs[i], pairs[i + 1]);
            }
            write(new JSONObject().put("module", "SignalingService").put("command", command).put("data", data));
        }

        /** The data of the next line carrying command; fails after 10 s without one. */
        JSONObject expect(String command) throws IOException, JSONException {
            while (true) {
                // Lines with other commands are recorded and skipped; null means the server closed
                // the socket.
                String text = in.readLine();
                assertNotNull("connection closed before " + command, text);
                JSONObject line = new JSONObject(text);
                commands.add(line.getString("command"));
                if (command.equals(line.getString("command"))) {
                    return line.getJSONObject("data");
                }
            }
        }

        private void write(JSONObject line) throws IOException {
            OutputStream out = socket.getOutputStream();
            // The newline ends the object, since the server reads one object per line.
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
