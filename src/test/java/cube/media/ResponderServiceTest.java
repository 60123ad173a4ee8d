/*
 * Checks how call quality is measured and reported. The tests run a full probe round against a
 * local ResponderServer, read RTC statistics after a short call, and script a time exchange over a
 * loopback socket whose delays come from the timestamps. They also check the thresholds that map
 * loss rate, maximum delay and round-trip time to MediaQuality and CubeMediaQuality. The listeners
 * and callbacks append whatever they hear to a list, which the tests poll with
 * TestSupport.waitFor.
 */
package cube.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.call.CallDirection;
import cube.service.call.model.CallSession;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.media.CubeMediaQuality;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.user.model.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ResponderServer;

@RunWith(RobolectricTestRunner.class)
public class ResponderServiceTest {

    /** A MediaListener that keeps the qualities it hears. */
    private static MediaListener listener(List<Object> heard) {
        // Only onMediaQuality is recorded. equals answers by identity, so the service can find the
        // listener by reference; every other method returns null.
        return (MediaListener) Proxy.newProxyInstance(MediaListener.class.getClassLoader(), new Class<?>[]{MediaListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onMediaQuality")) {
                        heard.add(args[0]);
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                });
    }

    private static CubeCallback<CubeMediaQuality> callback(List<Object> heard) {
        return new CubeCallback<CubeMediaQuality>() {
            public void onSucceed(CubeMediaQuality quality) {
                heard.add(quality);
            }

            public void onFailed(CubeError error) {
                heard.add(error);
            }
        };
    }

    /**
     * Empty defaults, so each test overrides only the callback it waits for.
     */
    private static abstract class Progress implements ProgressListener {
        public void onProgress(long self, long peer) {
        }

        public void onProgressRate(long min, long max, float loss) {
        }
    }

    private static ServerSocket loopback() throws Exception {
        // Port 0 picks a free port, loopback keeps the socket local, and the 10 s timeout makes
        // accept fail instead of hanging.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        return server;
    }

    @Test
    public void probeRoundRatesTheCall() throws Exception {
        RtcMediaService media = TestSupport.startEngine(null, false, 0);
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        // Two listeners check that each quality report reaches every registered listener exactly
        // once.
        media.addMediaListener(listener(first));
        media.addMediaListener(listener(second));
        ResponderService responder = ResponderService.getInstance();
        CountDownLatch round = new CountDownLatch(1);
        responder.addListener(new Progress() {
            public void onProgressRate(long min, long max, float loss) {
                round.countDown();
            }
        });
        ResponderServer server = new ResponderServer();
        try {
            assertTrue(responder.start("127.0.0.1", server.start(0)));
            // 20 probes a second apart, the result at the 58th tick.
            assertTrue(round.await(75, TimeUnit.SECONDS));
            // Loopback loses nothing, so the rate is exactly 0 and the max delay stays below the
            // probe spacing.
            assertEquals(0f, responder.getPacketLossRate(), 0f);
            assertTrue(0 <= responder.getMinDelay() && responder.getMinDelay() <= responder.getMaxDelay());
            assertTrue(responder.getMaxDelay() < ResponderService.minSpacingMillis);
            TestSupport.waitFor(() -> first.size() == 1 && second.size() == 1);
            // Zero loss with a small max delay maps to Good, under the thresholds checked in
            // qualityThresholds.
            assertEquals(MediaQuality.Good, first.get(0));
            assertEquals(MediaQuality.Good, second.get(0));
            assertEquals(MediaQuality.Good, media.getMediaQuality());
        } finally {
            // Closing the session also clears the statistics.
            server.stop();
        }
    }

    @Test
    public void rtcStatisticsReachTheQualityCallback() throws Exception {
        try (ServerSocket server = loopback()) {
            RtcMediaService media = TestSupport.startEngine("alice", false, server.getLocalPort());
            List<Object> heard = new ArrayList<>();
            media.setQualityCallback(callback(heard));
            RTCService rtc = RTCService.getInstance();
            rtc.open("bob", "Camera", false, false, true, CubeEngine.getInstance().getCubeConfig());
            // The answer comes 150 ms after the offer, so the measured round trip rates BAD.
            Thread.sleep(150);
            SignalingAgent agent = SignalingAgent.getInstance();
            rtc.onInCall(agent, CallDirection.Outgoing, "bob", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            rtc.onCandidate(agent, "bob", new JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            TestSupport.waitFor(() -> !heard.isEmpty());
            rtc.close();
            // The 150 ms round trip is above 120 ms, where qualityThresholds shows the change from
            // NORMAL to BAD.
            assertEquals(CubeMediaQuality.BAD, heard.get(0));
        }
    }

    private static JSONObject stamps(long originate, long receive, long transmit) throws Exception {
        return new JSONObject().put("originate", originate).put("receive", receive).put("transmit", transmit);
    }

    @Test
    public void timeExchangeReportsTheDelays() throws Exception {
        try (ServerSocket server = loopback()) {
            TestSupport.startEngine("alice", false, server.getLocalPort());
            Socket socket = server.accept();
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The first line the engine sends on connecting is read and discarded before the
            // exchange starts.
            in.readLine();
            CallSession call = new CallSession();
            call.setCallee(new User("bob"));
            // A call with callee bob gives query-respond a peer name to ask about.
            TestSupport.engine().getSession().call = call;
            ResponderService responder = ResponderService.getInstance();
            long[] delays = new long[2];
            responder.addListener(new Progress() {
                public void onProgress(long self, long peer) {
                    delays[0] = self;
                    delays[1] = peer;
                }
            });
            JSONObject ok = new JSONObject().put("code", 200);
            long now = System.currentTimeMillis();
            // Server stamps: originate now-40, receive now-30, transmit now-20, so the server held
            // the message for 10 ms.
            responder.dispatch("time-ack", ok, stamps(now - 40, now - 30, now - 20));
            JSONObject respond = new JSONObject(in.readLine());
            assertEquals("respond", respond.getString("command"));
            assertEquals("alice", respond.getJSONObject("data").getString("name"));
            long arrive = respond.getJSONObject("data").getJSONObject("timestamp").getLong("arrive");
            responder.dispatch("respond-ack", ok, null);
            JSONObject query = new JSONObject(in.readLine());
            assertEquals("query-respond", query.getString("command"));
            assertEquals("bob", query.getJSONObject("data").getString("name"));
            // Peer stamps: originate 1000, receive 5030, transmit 5040, arrive 1100. The round
            // trip is 100 and the hold is 10, giving 90, whatever the 4000 ms offset between the
            // clocks.
            JSONObject peer = stamps(1000, 5030, 5040).put("arrive", 1100);
            responder.dispatch("query-respond-ack", ok, new JSONObject().put("name", "bob").put("timestamp", peer));
            // Round trip minus the server's hold time.
            assertEquals(arrive - (now - 40) - 10, delays[0]);
            // getDelay keeps the peer's delay under its name once the query response has been
            // handled.
            assertEquals(90, responder.getDelay("bob"));
            assertEquals(90, delays[1]);
            socket.close();
        }
    }

    @Test
    public void qualityThresholds() throws Exception {
        RtcMediaService media = TestSupport.startEngine(null, false, 0);
        // A round's loss rate decides first (1, 2 or 3 of 20 probes lost); with none lost, its
        // max delay does.
        Object[][] rounds = {{0.05f, 0L, MediaQuality.Good}, {0.1f, 0L, MediaQuality.Normal}, {0.15f, 0L, MediaQuality.Poor},
                {0f, 199L, MediaQuality.Good}, {0f, 200L, MediaQuality.Normal}, {0f, 1999L, MediaQuality.Normal}, {0f, 2000L, MediaQuality.Poor}};
        for (Object[] round : rounds) {
            // setField writes the private statistics directly, so getMediaQuality can be driven
            // without a probe round.
            TestSupport.setField(ResponderService.getInstance(), "packetLossRate", round[0]);
            TestSupport.setField(ResponderService.getInstance(), "maxDelay", round[1]);
            assertEquals(round[2], media.getMediaQuality());
        }
        List<Object> heard = new ArrayList<>();
        media.setQualityCallback(callback(heard));
        // The RTT values straddle each boundary: 40 is PERFECT and 41 GOOD, 80 GOOD and 81 NORMAL,
        // 120 NORMAL and 121 BAD.
        for (String rtt : new String[]{"40", "41", "80", "81", "120", "121"}) {
            media.onRtcStatsReady("ssrc", "audio", Map.of("mediaType", "audio", "googRtt", rtt));
        }
        // An audio report without googRtt reaches the callback as a CubeError.
        media.onRtcStatsReady("ssrc", "audio", Map.of("mediaType", "audio"));
        // Other reports are dropped, and with video on so are the audio ones.
        media.onRtcStatsReady("bwe", "bwe", Map.of("googRtt", "10"));
        RTCService.getInstance().setVideoEnabled(true);
        media.onRtcStatsReady("ssrc", "audio", Map.of("mediaType", "audio", "googRtt", "10"));
        media.onRtcStatsReady("ssrc", "video", Map.of("mediaType", "video", "googRtt", "10"));
        // Eight results: six RTT ratings, one error and one PERFECT from the video report. The bwe
        // report and the audio report sent with video on add nothing.
        TestSupport.waitFor(() -> heard.size() == 8);
        assertEquals(Arrays.asList(CubeMediaQuality.PERFECT, CubeMediaQuality.GOOD, CubeMediaQuality.GOOD, CubeMediaQuality.NORMAL,
                CubeMediaQuality.NORMAL, CubeMediaQuality.BAD), heard.subList(0, 6));
        assertTrue(heard.get(6) instanceof CubeError);
        assertEquals(CubeMediaQuality.PERFECT, heard.get(7));
        // A report made just before the engine closes still reaches the callback.
        media.onRtcStatsReady("ssrc", "video", Map.of("mediaType", "video", "googRtt", "10"));
        media.onRtcClosed();
        // A ninth entry shows that the report queued before onRtcClosed was still delivered.
        TestSupport.waitFor(() -> heard.size() == 9);
    }
}
