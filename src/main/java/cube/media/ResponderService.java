/*
 * Measures network delay and packet loss for the signed-in user over a connection named
 * CubeResponder. Two loops run on timers. Every minute, after a one-minute delay, a time request
 * goes to UserService, and the acks chain time-ack, respond, query-respond; this caches one
 * timestamp record per cube id and reports own and callee delay through onProgress. Separately,
 * each session connect schedules a per-minute round that writes 20 numbered probes one second
 * apart, collects replies in onMessage, and at the 58th tick turns them into min/max delay and
 * loss for onProgressRate. stop() cancels all timers and drops listeners.
 */
package cube.media;

import cube.impl.connection.ConnectionService;
import cube.service.CubeEngine;
import cube.service.call.model.CallSession;
import cube.utils.log.LogUtil;

import genie.core.net.Message;
import genie.core.net.MessageHandler;
import genie.core.net.Session;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderService implements MessageHandler {

    private final static String logTag = "fldyresponder";

    /**
     * Connection name under which start() registers this handler and sendProbe() looks up the
     * session; the two must match.
     */
    public static String serviceName = "CubeResponder";

    public static float lossRateLow = 0.05f;

    public static float lossRateHigh = 0.1f;

    public static long minSpacingMillis = 200;

    public static long maxSpacingMillis = 2000;

    private final static long zeroOffset = 0;
    private final static long zeroBaseline = 0;
    private final static long zeroReserve = 0;

    /**
     * The first time request goes out one minute after start(), then one every minute;
     * syncPeriodMillis is also the gap between probe rounds.
     */
    private final static long syncDelayMillis = 1000 * 60;

    private final static long syncPeriodMillis = 1000 * 60;

    /**
     * 探测间隔
     */
    private final static long probePeriodMillis = 1000;
    /**
     * Ticks 21 through 57 send nothing and only wait for late replies; the tick on which
     * probeCounter reaches 58 closes the round.
     */
    private final static int maxProbeCount = 57;

    /**
     * 总采样次数
     */
    private final static float maxSamples = 20.0f;

    /**
     * Latest sync record per cube id: the own entry comes from onTimeAck, peer entries from
     * onQueryRespondAck. A newer record replaces the older one, and getDelay reads from here.
     */
    private Map<String, JSONObject> timestampsByUser = new HashMap<>();

    /**
     * Probe replies for the current round keyed by seq, so a repeated seq overwrites instead of
     * counting twice. onMessage writes it while the probe timer thread iterates and clears it.
     */
    private Map<Integer, JSONObject> pendingSamples = new ConcurrentHashMap<>();

    private int phase = 1;

    /**
     * Tick counter of the running probe round, starting at 1; on ticks 1 to 20 it is also the seq
     * of the probe sent.
     */
    private int probeCounter = 1;

    /**
     * 采样限额
     */
    private int sampleBudget = 20;

    private int roundCount = 1;

    private long minDelay = -1;

    private long maxDelay = -1;

    private float packetLossRate = 0f;

    /**
     * Callee of the current one-to-one call, set by sendQueryRespond; null in conferences or with
     * no call, in which case the peer delay is reported as -1.
     */
    private String selectedCubeId = null;

    /**
     * Iterated by index from timer and ack callbacks.
     */
    private List<ProgressListener> listeners = new ArrayList<>();

    private static volatile ResponderService instance = null;

    protected final static String timeAction = "time";
    protected final static String timeAckAction = "time-ack";

    protected final static String respondAction = "respond";
    protected final static String respondAckAction = "respond-ack";

    protected final static String queryRespondAction = "query-respond";
    protected final static String queryRespondAckAction = "query-respond-ack";

    private ResponderService() {
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static ResponderService getInstance() {
        if (null == instance) {
            synchronized (ResponderService.class) {
                if (null == instance) {
                    LogUtil.i(logTag, "ResponderService:new");
                    instance = new ResponderService();
                }
            }
        }
        return instance;
    }

    /**
     * Null and already-registered listeners are ignored.
     */
    public void addListener(ProgressListener l) {
        if (null != l && !listeners.contains(l)) {
            LogUtil.i(logTag, "addListener");
            listeners.add(l);
        }
    }

    public void removeListener(ProgressListener l) {
        if (null != l) {
            LogUtil.i(logTag, "removeListener");
            listeners.remove(l);
        }
    }

    public boolean start(String domain) {
        return start(domain, 4004);
    }

    /**
     * Registers this object as the connection's message handler, so probe replies and session
     * events arrive here. The sync timer starts whether or not the connection is up; the return
     * value is only the connection state right after connect() returns.
     */
    public boolean start(String domain, int port) {
        LogUtil.i(logTag, "start:" + domain);
        InetSocketAddress serverAddress = new InetSocketAddress(domain, port);
        ConnectionService.getInstance().connect(serviceName, serverAddress, this);
        startSyncTimer(syncDelayMillis, syncPeriodMillis);

        if (CubeEngine.getInstance().getSession().isConference()) {
        }

        return ConnectionService.getInstance().isConnected(serviceName);
    }

    /**
     * Cancels both timer chains and all round data; ConnectionService is not called here.
     */
    public void stop() {
        stopSyncTimer();
        reset();
        listeners.clear();
        selectedCubeId = null;
    }

    /**
     * Starts a sync exchange with the local send time as originate; onTimeAck later adds arrive to
     * the returned record. SyncTask ignores the return value.
     */
    private boolean sendTimeRequest() {
        long time = System.currentTimeMillis();

        JSONObject data = new JSONObject();
        try {
            data.put("originate", time);
        } catch (JSONException e) {
            LogUtil.e(logTag, e.getMessage());
        }

        return ConnectionService.getInstance().send("UserService", timeAction, data);
    }

    /**
     * Asks the server for the callee's stored timestamp record; the target is taken from the
     * current call session.
     */
    private void sendQueryRespond(String domain) {
        if (CubeEngine.getInstance().getSession().isConference()) {
            return;
        }

        CallSession callSession = CubeEngine.getInstance().getSession().call;
        if (null == callSession) {
            return;
        }

        selectedCubeId = callSession.getCallee().cubeId;
        JSONObject data = new JSONObject();
        try {
            data.put("name", selectedCubeId);
        } catch (JSONException e) {
            LogUtil.e(logTag, e.getMessage());
        }

        ConnectionService.getInstance().send("UserService", queryRespondAction, data);
    }

    /**
     * Routes server acks by action name and ignores any other action; a null action throws.
     */
    public void dispatch(String action, JSONObject ack, JSONObject data) {
        if (action.equals(timeAckAction)) {
            onTimeAck(ack, data);
        } else if (action.equals(respondAckAction)) {
            onRespondAck(ack, data);
        } else if (action.equals(queryRespondAckAction)) {
            onQueryRespondAck(ack, data);
        }
    }

    /**
     * Only code 200 counts; a missing ack or code leaves -1 and nothing happens.
     */
    protected void onTimeAck(JSONObject ack, JSONObject data) {
        try {
            int code = -1;
            if (null != ack && ack.has("code")) {
                code = ack.getInt("code");
            }

            if (code == 200) {
                String domain = CubeEngine.getInstance().getSession().user.cubeId;
                if (null == domain) {
                    return;
                }

                // arrive is stamped when the ack is received, giving computeDelay both local ends
                // of the round trip. The same object is cached and sent on, so the server receives
                // it with arrive included.
                data.put("arrive", System.currentTimeMillis());

                // 缓存
                timestampsByUser.put(domain, data);

                // 通知服务器
                JSONObject respondData = new JSONObject();
                respondData.put("timestamp", data);
                respondData.put("name", domain);

                ConnectionService.getInstance().send("UserService", respondAction, respondData);
            }
        } catch (JSONException e) {
            LogUtil.e(logTag, e.getMessage());
        }
    }

    /**
     * Once the server has accepted the own record, the callee's record is requested.
     */
    protected void onRespondAck(JSONObject ack, JSONObject data) {
        try {
            int code = -1;
            if (null != ack && ack.has("code")) {
                code = ack.getInt("code");
            }

            if (code == 200) {
                sendQueryRespond(null);
            } else {
                LogUtil.e(logTag, "processRespondAck error :" + code);
            }
        } catch (JSONException e) {
            LogUtil.e(logTag, e.getMessage());
        }
    }

    protected void onQueryRespondAck(JSONObject ack, JSONObject data) {
        try {
            int code = -1;
            if (null != ack && ack.has("code")) {
                code = ack.getInt("code");
            }

            if (code == 200) {
                // getString and getJSONObject throw when a key is missing, so a reply without name
                // or timestamp ends in the catch and no listener is called.
                String domain = data.getString("name");
                JSONObject timestamp = data.getJSONObject("timestamp");

                if(null != domain && null != timestamp) {
                    timestampsByUser.put(domain, timestamp);
                }

                if (listeners.size() > 0) {
                    // Own delay is -1 while no own record exists; peer stays -1 without a selected
                    // callee.
                    long self = getDelay(CubeEngine.getInstance().getSession().user.cubeId);
                    long peer = -1;
                    if (null != selectedCubeId) {
                        peer = getDelay(selectedCubeId);
                    }
                    for (int i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onProgress(self, peer);
                    }
                }
            } else {
                LogUtil.e(logTag, "processQueryRespondAck error :" + code);
            }
        } catch (JSONException e) {
            LogUtil.e(logTag, e.getMessage());
        }
    }

    /**
     * Returns -1 for an unknown cube id.
     */
    public long getDelay(String domain) {
        JSONObject timestamp = timestampsByUser.get(domain);
        return computeDelay(timestamp);
    }

    /**
     * Round trip minus the server's hold time: originate 1000, receive 1040, transmit 1050 and
     * arrive 1100 give (1100 - 1000) - (1050 - 1040) = 90. Each difference uses one clock only, so
     * any offset between the two clocks cancels out. If any of the four stamps is missing, the
     * result is -1.
     */
    private long computeDelay(JSONObject timestamp) {
        try{
            if (null == timestamp) {
                return -1;
            }
            long originate = -1;
            if (timestamp.has("originate")) {
                originate = timestamp.getLong("originate");
            }
            long receive = -1;
            if (timestamp.has("receive")) {
                receive = timestamp.getLong("receive");
            }
            long reference = -1;
            if (timestamp.has("reference")) {
                reference = timestamp.getLong("reference");
            }
            long transmit = -1;
            if (timestamp.has("transmit")) {
                transmit = timestamp.getLong("transmit");
            }
            long arrive = -1;
            if (timestamp.has("arrive")) {
                arrive = timestamp.getLong("arrive");
            }

            if (originate == -1 || receive == -1 || transmit == -1 || arrive == -1) {
                return -1;
            }

            long delay = (arrive - originate) - (transmit - receive);
            return delay;

        } catch(JSONException e){
            LogUtil.e(logTag, e.getMessage());
        }

        return -1;
    }

    /********************** Timer **************************/

    class SyncTask extends TimerTask {
        /**
         * Runs on the sync Timer's own thread.
         */
        @Override
        public void run() {
            sendTimeRequest();
        }
    }

    private Timer syncTimer = null;

    /**
     * Only the first call schedules; while a timer exists, later calls do nothing, so a repeated
     * start() does not double the rate.
     */
    private void startSyncTimer(long delay, long period) {
        if (null == syncTimer) {
            synchronized (this) {
                if (null == syncTimer) {
                    syncTimer = new Timer();
                    syncTimer.schedule(new SyncTask(), delay, period);
                }
            }
        }
    }

    /**
     * The field is nulled so a later start() builds a new Timer, because a cancelled Timer cannot
     * be scheduled again.
     */
    private void stopSyncTimer() {
        if (null != syncTimer) {
            syncTimer.cancel();
            syncTimer.purge();
            syncTimer = null;
        }
    }

    private void reset() {
        resetAll();
    }

    /**
     * Writes the probe straight to the session as raw JSON bytes instead of the action-based send.
     * seq lets onMessage file the reply under the same counter value. Without a session the probe
     * is skipped and counts as lost.
     */
    private void sendProbe() {
        try {
            JSONObject probe = new JSONObject();
            probe.put("seq", probeCounter);
            probe.put("timestamp", new JSONObject().put("originate", System.currentTimeMillis()));
            Session session = ConnectionService.getInstance().getSession(serviceName);
            if (null != session) {
                session.write(new Message(probe.toString().getBytes()));
            }
        } catch (JSONException e) {
            LogUtil.e(logTag, e.getMessage());
        }
    }

    /**
     * -1 after resetAll, or when the last round produced no usable delay.
     */
    public long getMinDelay() {
        return minDelay;
    }

    public long getMaxDelay() {
        return maxDelay;
    }

    public float getPacketLossRate() {
        return packetLossRate;
    }

    /**
     * Loss is the share of maxSamples with no reply: 17 replies give (20 - 17) / 20 = 0.15. Min
     * and max are rebuilt from -1 each round. The first known delay seeds minDelay.
     */
    private void computeStatistics() {
        // 计算丢包率
        packetLossRate = (maxSamples - pendingSamples.size()) / maxSamples;

        Iterator<Map.Entry<Integer, JSONObject>> iter = pendingSamples.entrySet().iterator();
        minDelay = -1;
        maxDelay = -1;
        try {
            while (iter.hasNext()) {
                Map.Entry<Integer, JSONObject> entry = iter.next();
                JSONObject message = entry.getValue();

                JSONObject timestamp = message.getJSONObject("timestamp");
                long delay = computeDelay(timestamp);
                // A reply missing a stamp still counts as received for the loss rate but is left
                // out of min and max.
                if (delay == -1) {
                    continue;
                }
                if (minDelay == -1) {
                    minDelay = delay;
                }

                if (delay > maxDelay) {
                    maxDelay = delay;
                }

                if (delay < minDelay) {
                    minDelay = delay;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Listeners are told before the round is reset; resetSamples leaves these fields
        // untouched, so the getters keep returning this round's values.
        if (listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onProgressRate(minDelay, maxDelay, packetLossRate);
            }
        }

        ++roundCount;
        // This runs inside the probe timer's own task and cancels that timer; the next
        // StartProbeTask tick can then create a fresh one.
        resetSamples();
        LogUtil.i(logTag, "toString:" + toString());
    }

    /**
     * Clears per-round data only; minDelay, maxDelay and packetLossRate survive for the getters.
     */
    private void resetSamples() {
        phase = 1;
        probeCounter = 1;

        pendingSamples.clear();
        cancelProbe();
    }

    /**
     * Also stops the per-minute round starter, so no new round begins until onSessionConnected
     * schedules it again.
     */
    private void resetAll() {
        phase = 1;
        probeCounter = 1;
        minDelay = -1;
        maxDelay = -1;
        packetLossRate = 0f;

        pendingSamples.clear();
        cancelProbeStart();
        cancelProbe();
    }

    public void onSessionStarted(Session session) {
        // Nothing
    }

    public void onSessionStopped(Session session) {
        resetAll();
    }

    /**
     * The first round starts at once, then one per minute; a repeat connect while the starter
     * exists does nothing.
     */
    public void onSessionConnected(Session session) {
        // 启动探测过程
        scheduleProbeStart(0, syncPeriodMillis);
    }

    public void onSessionPaused(Session session) {
        // Nothing
    }

    /**
     * Any payload with seq and timestamp counts as a probe reply; other payloads and unparsable
     * JSON are dropped. A reply arriving after a round was reset lands in the next round's map.
     */
    public void onMessage(Session session, Message message) {
        if (null != message) {
            try {
                JSONObject data = new JSONObject(new String(message.getPayload()));

                if (data.has("seq") && data.has("timestamp")) {
                    int seq = data.getInt("seq");
                    JSONObject timestamp = data.getJSONObject("timestamp");

                    // 缓存arrive
                    timestamp.put("arrive", System.currentTimeMillis());
                    data.put("timestamp", timestamp);
                    // 时间戳
                    pendingSamples.put(seq, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onMessageSent(Session session, Message message) {
        // Nothing
    }

    public void onSessionClosed(int reason, Session session) {

    }



    /********************** Probe Timer **************************/

    private Object timerLock = new Object();
    private Timer probeStartTimer = null;

    /**
     * Each tick opens a round; if the previous round's timer still exists, scheduleProbe does
     * nothing and that tick is skipped.
     */
    class StartProbeTask extends TimerTask {

        @Override
        public void run() {
            // 创建探测过程
            scheduleProbe(zeroOffset, probePeriodMillis);
        }
    }

    /**
     * 启动探测任务
     */
    private void scheduleProbeStart(long delay, long period) {
        if (null == probeStartTimer) {
            synchronized (timerLock) {
                if (null == probeStartTimer) {
                    probeStartTimer = new Timer();
                    // The period is one minute and a round closes about 57 s after it starts, so
                    // rounds normally do not overlap.
                    probeStartTimer.schedule(new StartProbeTask(), delay, period);
                }
            }
        }
    }

    /**
     * Checked again under timerLock; nulling the field lets scheduleProbeStart create a new Timer
     * later.
     */
    private void cancelProbeStart() {
        if (null != probeStartTimer) {
            synchronized (timerLock) {
                if (null != probeStartTimer) {
                    probeStartTimer.cancel();
                    probeStartTimer.purge();
                }
                probeStartTimer = null;
            }
        }
    }

    private Object probeLock = new Object();
    private Timer probeTimer = null;

    class ProbeTask extends TimerTask {

        /**
         * Ticks 1 to 20 send probes with seq 1 to 20; ticks 21 to 57 only count. On tick 58 the
         * return skips the increment, because resetSamples has already set the counter back to 1.
         */
        @Override
        public void run() {
            if (probeCounter <= maxSamples) {
                // 发送探测
                sendProbe();
            } else if (probeCounter > maxProbeCount) {
                // 第58秒,停止,并计算本轮的探测结果
                computeStatistics();
                cancelProbe();
                return;
            }

            ++probeCounter;
        }
    }

    /**
     * 创建并启动探测任务
     */
    private void scheduleProbe(long delay, long period) {
        // Zero delay and a one-second period, so the first probe goes out immediately.
        if (null == probeTimer) {
            synchronized (probeLock) {
                if (null == probeTimer) {
                    probeTimer = new Timer();
                    probeTimer.schedule(new ProbeTask(), delay, period);
                }
            }
        }
    }

    private void cancelProbe() {
        if (null != probeTimer) {
            synchronized (probeLock) {
                if (null != probeTimer) {
                    probeTimer.cancel();
                    probeTimer.purge();
                }
                probeTimer = null;
            }
        }
    }

    @Override
    public String toString() {
        return "ResponderService{" +
                ", minDelay=" + minDelay +
                ", maxDelay=" + maxDelay +
                ", packetLossRate=" + packetLossRate +
                '}';
    }
}
