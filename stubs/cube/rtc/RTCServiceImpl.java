// Stand-in for the WebRTC engine, which RTCService loads by name. It renders and sends no media:
// it builds SDP text from its inputs, offers one host candidate on a UDP port it holds, keeps its
// settings and plain Views, and tells every RTC listener of each step in the order the module's
// code expects.
package cube.rtc;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import cube.impl.rtc.RTCListener;
import cube.impl.rtc.RTCService;
import cube.service.common.model.CubeConfig;
import cube.utils.Network;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCServiceImpl extends RTCService {

    private final List<String> iceServers = new ArrayList<>();
    private final List<JSONObject> remoteCandidates = new ArrayList<>();
    private View localView;
    private View remoteView;
    private boolean localMirror;
    private boolean remoteMirror;
    private boolean videoEnabled;
    private boolean audioEnabled = true;
    private int frameRate = 30;
    private String audioCodec = "opus";
    private DatagramSocket socket;
    private boolean opened;
    private boolean connected;
    private boolean remoteDescribed;
    private long offerTime;
    private long rtt = -1;
    private Timer statsTimer;

    @Override
    public void addListener(RTCListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(RTCListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void init(Context context) {
        localView = new View(context);
        remoteView = new View(context);
    }

    @Override
    public void open(String target, String videoType, boolean videoEnabled, boolean mux, boolean initiator, CubeConfig config) {
        this.target = target;
        this.videoType = videoType;
        this.videoEnabled = videoEnabled;
        this.isMux = mux;
        this.initiator = initiator;
        this.isInCall = false;
        this.audioCodec = config.getAudioCodec();
        this.opened = true;
        this.connected = false;
        this.remoteDescribed = !initiator;
        this.remoteCandidates.clear();
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            fire(l -> l.onRtcError(e.getMessage()));
            return;
        }
        fire(RTCListener::onRtcOpened);
        offerTime = System.currentTimeMillis();
        if (initiator) {
            localSdp = describe(videoEnabled ? new String[]{"audio", "video"} : new String[]{"audio"});
            fire(l -> l.onSdpOffer(localSdp));
        } else {
            List<String> media = new ArrayList<>();
            for (String line : String.valueOf(remoteSdp).split("\r?\n")) {
                if (line.startsWith("m=")) {
                    media.add(line.substring(2, line.indexOf(' ')));
                }
            }
            localSdp = describe(media.toArray(new String[0]));
            fire(l -> l.onSdpAnswer(localSdp));
        }
        try {
            JSONObject candidate = new JSONObject();
            candidate.put("sdpMid", "audio");
            candidate.put("sdpMLineIndex", 0);
            candidate.put("candidate", "candidate:1 1 udp 2122260223 " + address() + " " + socket.getLocalPort() + " typ host");
            fire(l -> l.onCandidateCreated(candidate));
        } catch (JSONException e) {
            fire(l -> l.onRtcError(e.getMessage()));
        }
        fire(RTCListener::onCandidateCompleted);
    }

    private String address() {
        String address = Network.getIPAddress(true);
        return null != address ? address : "127.0.0.1";
    }

    private String describe(String[] media) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(offerTime).append(" 2 IN IP4 ").append(address()).append("\r\ns=-\r\nt=0 0\r\n");
        for (String kind : media) {
            boolean audio = "audio".equals(kind);
            sdp.append("m=").append(kind).append(' ').append(socket.getLocalPort()).append(" UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n");
            sdp.append("c=IN IP4 ").append(address()).append("\r\n");
            sdp.append("a=rtpmap:").append(audio ? "111 " + audioCodec + "/48000/2" : "96 " + getVideoCodec() + "/90000").append("\r\n");
            sdp.append("a=sendrecv\r\n");
        }
        return sdp.toString();
    }

    @Override
    public void close() {
        setStatsReadyEnabled(false, 0);
        // The next call starts with neither role nor an established call.
        this.initiator = false;
        this.isInCall = false;
        if (!opened) {
            return;
        }
        opened = false;
        socket.close();
        fire(RTCListener::onRtcClosed);
    }

    @Override
    public void switchCamera() {
        // Only flips the stored index between 0 and 1, because this stub opens no camera; a WebRTC
        // engine switches the camera that captures the local video.
        cameraId = 1 - cameraId;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.videoW = width;
        this.videoH = height;
        this.frameRate = framerate;
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        // Only the flag changes here, as this stub has no video track to enable or disable.
        this.videoEnabled = enabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        // Only the flag changes here, as this stub has no audio track to mute or unmute.
        this.audioEnabled = enabled;
    }

    @Override
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    @Override
    public View getLocalView() {
        return localView;
    }

    @Override
    public View getRemoteView() {
        return remoteView;
    }

    @Override
    public void setLocalViewMirror(boolean mirror) {
        this.localMirror = mirror;
    }

    @Override
    public void setRemoteViewMirror(boolean mirror) {
        this.remoteMirror = mirror;
    }

    /**
     * Reports "ssrc" statistics of each medium every time ms, with the round trip this engine
     * measured from its first step to the peer's answer.
     */
    @Override
    public synchronized void setStatsReadyEnabled(boolean enabled, long time) {
        if (null != statsTimer) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enabled) {
            return;
        }
        statsTimer = new Timer("RTCStats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (String kind : videoEnabled ? new String[]{"audio", "video"} : new String[]{"audio"}) {
                    Map<String, String> stats = new HashMap<>();
                    stats.put("mediaType", kind);
                    if (rtt >= 0) {
                        stats.put("googRtt", String.valueOf(rtt));
                    }
                    fire(l -> l.onRtcStatsReady("ssrc", kind, stats));
                }
            }
        }, time, time);
    }

    @Override
    public void addICEServer(String host, int port, String username, int ttl, String urlsStr, String credential) {
        // Keeps only host and port and ignores username, ttl, urlsStr and credential, which WebRTC
        // passes to a TURN server to authenticate.
        iceServers.add(host + ":" + port);
    }

    @Override
    public void clearICEServer() {
        iceServers.clear();
    }

    @Override
    protected void setRemoteDescription(String sdp) {
        remoteDescribed = true;
        checkConnected();
    }

    @Override
    protected void addRemoteIceCandidate(JSONObject candidate) {
        remoteCandidates.add(candidate);
        checkConnected();
    }

    @Override
    protected void removeRemoteIceCandidates(List<JSONObject> candidates) {
        remoteCandidates.removeAll(candidates);
    }

    /**
     * Connected once the peer's description is known and, with ICE on, one of its candidates.
     */
    private void checkConnected() {
        if (opened && !connected && remoteDescribed && (rtcIceDisabled || !remoteCandidates.isEmpty())) {
            connected = true;
            rtt = System.currentTimeMillis() - offerTime;
            fire(RTCListener::onConnected);
        }
    }

    @Override
    protected String getLocalSdp() {
        return localSdp;
    }

    @Override
    public String getVideoCodec() {
        return "VP8";
    }

    @Override
    protected Point findAdaptationVideoPreview(int videoWidth, int videoHeight, int desiredWidth) {
        return new Point(desiredWidth, desiredWidth * videoHeight / videoWidth);
    }

    private interface Event {
        void send(RTCListener listener);
    }

    private void fire(Event event) {
        for (RTCListener listener : new ArrayList<>(listeners)) {
            event.send(listener);
        }
    }
}
