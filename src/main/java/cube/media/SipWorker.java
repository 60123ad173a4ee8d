/*
 * Runs SIP signaling for calls on top of a core class loaded by name. The certificates come from
 * an asset and are unpacked into app storage; their paths are stored through SpUtil. initCore
 * builds the core over TLS when both certificate paths are stored and over TCP otherwise.
 * Credentials given before the core starts are parked in a pending task, which runs after a
 * successful start. Send methods are refused unless the core has started, and sendInvite is also
 * refused during an active call. SipCoreEventHandler reports events back through the shared inCall
 * flag, callListener and onRegistrationStateChanged. stop tears everything down and tells the
 * listener.
 */
package cube.media;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;

import cube.core.utils.Utils;
import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.rtc.RTCService;
import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.SipRegistrationListener;
import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.user.UserState;
import cube.utils.Network;
import cube.utils.SpUtil;
import cube.utils.ThreadUtil;
import cube.utils.ZipUtils;
import cube.utils.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public final class SipWorker implements SignalingWorker {

    private static final String logTag = "fldysip";

    /**
     * Set by start and startWithServer and cleared only by stop; start returns early while it is
     * set, and onNetworkChanged does nothing while it is clear.
     */
    private boolean started = false;

    private String host = null;

    private int port = 0;

    private String username = null;

    private String password = null;

    private CubeSipCore core = null;

    private SipCoreEventHandler coreCallback = null;

    /**
     * Becomes true when startCore returns 0 in initCore or onNetworkChanged, not when SIP
     * registration succeeds; every send method and the immediate path of register depend on it.
     */
    private boolean registered = false;

    /**
     * Also written by SipCoreEventHandler on INVITE, INCALL, END and FAILED; volatile makes each
     * write visible to other threads.
     */
    protected volatile boolean inCall = false;

    protected SignalingListener callListener = null;

    /**
     * Set by initCore; onNetworkChanged compares the current address against it to choose between
     * a full restart and a core restart.
     */
    private String localIp = null;

    private SipRegistrationListener registrationListener = null;

    /**
     * Registration held back until the core starts; register creates at most one at a time, and
     * initCore schedules it.
     */
    private Runnable pendingRegistration = null;

    /**
     * Pause in startWithServer's background task, between destroying the old core and building a
     * new one.
     */
    private static final int RESTART_DELAY_MS = 2000;

    /**
     * Guards the second null check before initCore schedules pendingRegistration.
     */
    private Object coreLock = new Object();
    //证书压缩包
    private static String certZipName = "cert.zip";
    //证书压缩包asset file name
    private static String certAssetName = "cert";
    //证书路径,解压后的存储路径
    private static String certDirName = "cert";
    //证书Key文件名称
    private static String keyFileName = "ssl.key";
    //证书Crt文件名称
    private static String crtFileName = "ssl.crt";

    public SipWorker(String endpoint, int port) {
        this.host = endpoint;
        this.port = port;
        this.coreCallback = new SipCoreEventHandler(this);
    }

    public void setCallListener(SignalingListener callListener) {
        this.callListener = callListener;
    }

    public void clearCallListener(SignalingListener callListener) {
        // The argument is not compared, so any call clears the listener.
        this.callListener = null;
    }

    /**
     * Mutes the local audio of the call.
     */
    public void setMuted(boolean mute) {
        // Muting turns audio off on the shared RTCService, so mute=true passes false.
        RTCService.getInstance().setAudioEnabled(!mute);
    }

    public boolean isHostChanged(String newHost) {
        // A null newHost counts as changed; otherwise the result is true only when the string
        // differs from the current host.
        return null != newHost ? !newHost.equals(this.host) : true;
    }

    public void startWithServer(final String newHost, final int newPort) {


        // Extraction runs only when either stored certificate path is empty, so that initCore can
        // choose TLS.
        if (TextUtils.isEmpty(SpUtil.getCertKeyPath()) || TextUtils.isEmpty(SpUtil.getCertCrtPath())) {

            prepareCertificates(CubeEngine.getInstance().getContext());
        }


        this.registered = false;
        this.started = true;

        // A null host or non-positive port keeps the current value; after stop the host is null
        // and the port is -1, so startWithServer(null, 0) sets started but schedules no core.
        this.host = (null != newHost) ? newHost : this.host;
        this.port = (newPort > 0) ? newPort : this.port;

        if (null != this.host && this.port > 0) {
            // Runs on ThreadUtil: an existing core is stopped and destroyed, and after
            // RESTART_DELAY_MS a fresh core is built; with no core, initCore runs at once.
            ThreadUtil.request(new Runnable() {
                @Override
                public void run() {
                    if (null != core) {
                        LogUtil.i(logTag, "restart sip");
                        core.stopCore();
                        core.destroy();
                        core = null;

                        SystemClock.sleep(RESTART_DELAY_MS);
                    }
                    initCore();
                }
            });
        }
    }

    @Override
    public boolean isSspActive() {
        return registered;
    }

    @Override
    public boolean isReady() {
        return inCall;
    }

    @Override
    public boolean start() {
        // Repeated start calls return true and do nothing until stop clears started.
        if (started)
            return true;

        this.started = true;
        Context context = CubeEngine.getInstance().getContext();
        prepareCertificates(context);

        // Offline, started stays true but no core exists; onNetworkChanged builds the core once
        // the network returns, provided credentials, host and port are set.
        if (Network.isConnected(context)) {
            this.initCore();
        } else {
            LogUtil.w("Network not reachable, SIP signaling can not connect");
        }
        return true;
    }

    @Override
    public void stop() {
        LogUtil.i(logTag, "sipworker stop isStarted=" + started);
        if (!started)
            return;
        this.started = false;
        // Host, port, credentials and flags are reset, so startWithServer must supply host and
        // port again afterwards.
        if (null != this.core) {
            this.core.stopCore();
            this.core.destroy();
        }
        this.core = null;
        this.host = null;
        this.port = -1;

        this.registered = false;
        this.inCall = false;
        this.username = null;
        this.password = null;


        if (null != this.callListener) {
            // onStopped is sent before the caller of stop sends its own event (onEnd, onCallFailed
            // or onSipRegistrationFailed).
            this.callListener.onStopped(this);
        }
    }

    public boolean isAutoRestartEnabled() {
        return false;
    }

    public boolean register(String userName, String password) {
        // Returns false during a call or when either credential is null; otherwise it stores the
        // credentials and returns true even if registration is only deferred.
        if (this.inCall)
            return false;

        if (null != userName && null != password) {
            this.username = userName;
            this.password = password;

            // Here registered means the core has started, so the credentials go straight to the
            // core; otherwise they wait for pendingRegistration.
            if (this.registered) {
                this.core.register(userName, password);
            } else {
                if (null == this.pendingRegistration) {
                    // The task reads username, password and core when it runs, so later register
                    // calls made before the core starts change what it sends instead of queueing
                    // more tasks.
                    this.pendingRegistration = new Runnable() {
                        @Override
                        public void run() {
                            pendingRegistration = null;
                            core.register(username, SipWorker.this.password);
                        }
                    };
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Credentials are cleared even when no core has started, which keeps onNetworkChanged from
     * restarting; only an active call makes this return false.
     */
    public boolean unregister() {
        if (this.inCall)
            return false;

        if (this.registered)
            this.core.unregister();

        this.username = null;
        this.password = null;
        return true;
    }

    @Override
    public boolean sendInvite(String callee, String sdpOffer) {
        // Only one call at a time: an INVITE is refused while a call is marked active.
        if (this.inCall)
            return false;

        if (null != this.core && this.registered) {
            this.core.sendInvite(callee, sdpOffer);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean sendIncall(String callee, String sdpAnswer) {
        // No inCall check, because answering follows the INVITE that set it; callee is not used.
        if (null != this.core && this.registered) {
            this.core.sendAnswer(sdpAnswer);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean sendEnd(String callee) {
        if (null != this.core && this.registered) {
            this.core.sendTerminate();
            // inCall is cleared at once rather than waiting for the END callback.
            this.inCall = false;
            return true;
        } else {
            return false;
        }
    }


    @Override
    public boolean sendMediaConsult(String callee, MEDIA_OPERATE mediaOperate) {
        // Always false; media consult and candidates are not sent over this signaling path.
        return false;
    }

    @Override
    public boolean sendCandidate(String callee, JSONObject sdpCandidate) {
        return false;
    }

    /**
     *  Initialize the SIP core.
     */
    private void initCore() {
        // Get local IP address
        this.localIp = Network.getIPAddress(true);
        LogUtil.i(logTag, "Gets local IP address ==>:" + this.localIp);
        // Initialize SIP engine core.
        try {
            String certKeyPath = SpUtil.getCertKeyPath();
            String certCrtPath = SpUtil.getCertCrtPath();

            // TLS is chosen only when both stored certificate paths are non-empty; otherwise the
            // core uses plain TCP.
            String transport = (TextUtils.isEmpty(certCrtPath) || TextUtils.isEmpty(certKeyPath)) ? "tcp" : "tls";

            // The core class is loaded by name; if it cannot be found or created, the exception is
            // logged and the null check below skips startup.
            this.core = (CubeSipCore) Class.forName("cube.sip.CubeSipCoreImpl").newInstance();

            if ("tls".equals(transport)) {
                // TLS replaces the configured port, for example 5060 becomes 5061; in both
                // branches the same port is passed as the remote and the local port.
                this.port = 5061;
                this.core.init(this.coreCallback, this.host, this.port, this.localIp, this.port, transport, certKeyPath, certCrtPath);
            } else {
                this.core.init(this.coreCallback, this.host, this.port, this.localIp, this.port, transport);
            }
        } catch (InstantiationException e) {
            LogUtil.e(e);
            this.registered = false;
        } catch (IllegalAccessException e) {
            LogUtil.e(e);
            this.registered = false;
        } catch (ClassNotFoundException e) {
            LogUtil.e(e);
            this.registered = false;
        }
        if (null == this.core) {
            return;
        }
        // Start SIP core.
        if (0 != this.core.startCore()) {
            this.registered = false;
        } else {
            this.registered = true;
        }

        // The pending registration is scheduled on ThreadUtil only after a successful start; it
        // clears pendingRegistration itself when it runs.
        if (this.registered && null != this.pendingRegistration) {
            synchronized (this.coreLock) {
                if (null != this.pendingRegistration) {
                    ThreadUtil.request(this.pendingRegistration);
                }
            }
        }
    }

    public void onNetworkChanged(boolean connected) {
        // Acts only on a reconnect while started with credentials, a host and a positive port.
        if (started && connected && null != this.username && null != this.password && null != this.host && this.port > 0) {
            String ipAddress = Network.getIPAddress(true);
            // A new local IP needs a full restart and a new registration. The same IP only builds
            // the core or starts it again.
            if (null != this.localIp && !this.localIp.equals(ipAddress)) {
                // startWithServer clears registered and rebuilds the core in the background, so
                // register then parks the credentials in pendingRegistration, which initCore runs
                // once the new core starts.
                this.startWithServer(this.host, this.port);
                this.register(this.username, this.password);
            } else {
                if (null == this.core) {
                    this.initCore();
                } else {
                    // A failed restart leaves registered unchanged.
                    if (0 == core.startCore()) {
                        this.registered = true;
                    }
                }
            }
        }
    }

    public void onConnectionChanged(int workMode) {
    }

    public void setRegistrationListener(SipRegistrationListener listener) {
        this.registrationListener = listener;
    }

    protected void onRegistrationStateChanged(UserState userState, String reason) {
        // In the failure branch stop runs first, so the call listener gets onStopped before the
        // registration listener gets onSipRegistrationFailed.
        if (null != this.registrationListener) {
            // Every state other than progress or success stops the worker and is then reported as
            // Unauthorized. With no listener set, nothing happens.
            if (UserState.LoginProgress == userState) {
                this.registrationListener.onSipRegistrationProcess();
            } else if (UserState.LoginSucceed == userState) {
                this.registrationListener.onSipRegistrationSucceed();
            } else {
                this.stop();
                this.registrationListener.onSipRegistrationFailed(CubeErrorCode.Unauthorized);
            }
        }
    }

    protected void onCallFailed(String callee, int errorCode) {
        // A code that converts to TransportError also clears registered and inCall, so sends are
        // refused until the core starts again; a code that converts to null is not reported, and
        // the CubeError carries the raw status code.
        CubeErrorCode cubeErrorCode = CubeErrorCode.convert(errorCode);
        if (cubeErrorCode == CubeErrorCode.TransportError) {//网络异常
            this.registered = false;
            this.inCall = false;
        }
        if (null != cubeErrorCode && null != this.callListener) {
            this.callListener.onSignalingFailed(this, callee, new CubeError(errorCode, "sip call fail"));
        }
    }

    protected void onMonitorStarted() {
    }

    private boolean isTabletScreen(Context context) {
        // Masks the size bits of screenLayout; LARGE and XLARGE count as a tablet, SMALL and
        // NORMAL do not.
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private synchronized void prepareCertificates(Context context) {
        String dataDirectory = context.getFilesDir().getAbsolutePath();

        // Once SpUtil reports a stored certificate, nothing is checked or extracted again.
        if (SpUtil.hasCert()) {
            return;
        }
        //证书文件若存在则返回
        File keyFile = new File(dataDirectory + File.separator + certDirName + File.separator + keyFileName);
        File certFile = new File(dataDirectory + File.separator + certDirName + File.separator + crtFileName);
        // Files already unpacked under the cert directory are reused and their paths stored, so
        // extraction is skipped.
        if (certFile.exists() && keyFile.exists()) {
            SpUtil.setCertCrtPath(certFile.getAbsolutePath());
            SpUtil.setCertKeyPath(keyFile.getAbsolutePath());
            return;
        }
        File certZipFile = new File(dataDirectory + File.separator + certZipName);
        if (certZipFile.exists()) {
            // Any leftover zip is replaced by a fresh empty file for extractCertFile to fill.
            certZipFile.delete();
        }
        try {
            certZipFile.createNewFile();
            //若asset文件下没找到证书文件,则sip层将使用普通tcp协议
            if (extractCertFile(context, certZipFile)) {
                // The archive is unpacked into the files directory, and paths are stored only if
                // both ssl.crt and ssl.key then exist under cert; the zip is deleted afterwards.
                ZipUtils.unZipFile(certZipFile, dataDirectory);
                if (certFile.exists() && keyFile.exists()) {
                    SpUtil.setCertCrtPath(certFile.getAbsolutePath());
                    SpUtil.setCertKeyPath(keyFile.getAbsolutePath());
                }
                certZipFile.delete();
            } else {
                // Without the asset the empty zip stays and no path is stored, so initCore uses
                // TCP.
                LogUtil.e(logTag, "no cert data effect sip use tls,file is " + certZipFile.length());
            }
        } catch (Exception e) {
            // Errors are only logged; with no paths stored, the core falls back to TCP.
            LogUtil.e(logTag, "e.printStackTrace():" + e.getMessage() + e.toString());
        }
    }

    private boolean extractCertFile(Context context, File certFile) throws IOException {
        // Returns false when no matching asset is found, so the caller logs the missing
        // certificate and TCP stays in use.
        String targetAssetName = Utils.findAssetsFile(context, certAssetName);
        if (targetAssetName != null) {
            int len = 0;
            byte[] buff = new byte[2048];
            InputStream in = context.getAssets().open(targetAssetName);
            OutputStream out = new FileOutputStream(certFile);
            // Skip the "CUBE" header before the zip data.
            int cubelen = "CUBE".getBytes().length;
            byte[] cubebuff = new byte[cubelen];
            in.read(cubebuff, 0, cubebuff.length);
            // Copies in 2048-byte chunks until read returns 0 or -1.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        }
        return false;
    }
}
