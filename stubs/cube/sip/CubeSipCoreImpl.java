// Stand-in for the SIP stack, which SipWorker loads by name. It hands the
// SIP work to JAIN-SIP (javax.sip:jain-sip-ri) over TCP, or over TLS with the key and certificate
// SipWorker passes, and tells its listener of every registration and call state change. It listens
// where it reaches the server from (the loopback for a server on this host, and before there is a
// server; the given local address otherwise) on a free port, since SipWorker passes the server's own
// port as the local one. No digest authentication.
package cube.sip;

import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.CubeSipCoreListener;
import cube.utils.log.LogUtil;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class CubeSipCoreImpl implements CubeSipCore, SipListener {

    private static final char[] STORE_PASSWORD = "cube".toCharArray();

    private CubeSipCoreListener listener;
    private String host;
    private int port;
    private String localIp;
    private String transport;
    private String keyPath;
    private String crtPath;

    private SipStackImpl stack;
    private SipProvider provider;
    private ListeningPoint point;
    private final AddressFactory addressFactory = new AddressFactoryImpl();
    private final HeaderFactory headerFactory = new HeaderFactoryImpl();
    private final MessageFactory messageFactory = new MessageFactoryImpl();

    private String userName;
    private CallIdHeader registerCallId;
    private long registerSeq;
    private int expires;
    private int registrationState = RegistrationState.REGISTRATION_NONE;

    private int callStatus = CallStatus.CALLSTATE_END;
    private int callDirection = CallDirection.NONE;
    private int stateCode;
    private String calleeNumber;
    private String remoteSdp;
    private String localSdp;
    private boolean cancelling;
    private ClientTransaction invite;
    private ServerTransaction incoming;
    private Dialog dialog;

    /** Takes what SipWorker passes: server host and port, local address and port, transport. */
    @Override
    public void init(CubeSipCoreListener listener, String host, int port, String localIp, int localPort, String transport) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.localIp = localIp;
        this.transport = transport;
    }

    @Override
    public void init(CubeSipCoreListener listener, String host, int port, String localIp, int localPort, String transport, String keyPath, String crtPath) {
        init(listener, host, port, localIp, localPort, transport);
        this.keyPath = keyPath;
        this.crtPath = crtPath;
    }

    @Override
    public synchronized int startCore() {
        if (null != stack) {
            return 0;
        }
        File store = null;
        try {
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "cube");
            if (null != host) {
                properties.setProperty("javax.sip.OUTBOUND_PROXY", host + ":" + port + "/" + transport);
            }
            if (TransportType.TRANSPORT_TLS.equals(transport)) {
                // The key and certificate, in a key store that also serves as the trust store.
                store = keyStore();
                properties.setProperty("javax.net.ssl.keyStore", store.getPath());
                properties.setProperty("javax.net.ssl.keyStorePassword", new String(STORE_PASSWORD));
                // The stack's own defaults are suites and versions that today's TLS refuses.
                properties.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", "TLSv1.2");
                properties.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
            }
            stack = new SipStackImpl(properties);
            InetAddress server = InetAddress.getByName(host);
            InetAddress address = server.isLoopbackAddress() ? server : InetAddress.getByName(localIp);
            int free;
            try (ServerSocket probe = new ServerSocket(0, 1, address)) {
                free = probe.getLocalPort();
            }
            point = stack.createListeningPoint(address.getHostAddress(), free, transport);
            provider = stack.createSipProvider(point);
            provider.addSipListener(this);
            stack.start();
            return 0;
        } catch (Exception e) {
            LogUtil.e(e);
            stopCore();
            return -1;
        } finally {
            if (null != store) {
                store.delete();
            }
        }
    }

    private File keyStore() throws Exception {
        String pem = new String(Files.readAllBytes(new File(keyPath).toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Certificate certificate;
        try (FileInputStream in = new FileInputStream(crtPath)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", key, STORE_PASSWORD, new Certificate[]{certificate});
        keyStore.setCertificateEntry("trust", certificate);
        File file = File.createTempFile("cube-sip", ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, STORE_PASSWORD);
        }
        return file;
    }

    /**
     * Returns at once: JAIN-SIP's stop waits a second for its threads, so it runs on a thread of
     * its own, and a core started after this one does not wait for it.
     */
    @Override
    public synchronized int stopCore() {
        if (null != stack) {
            new Thread(stack::stop, "SipStackStop").start();
            stack = null;
        }
        return 0;
    }

    @Override
    public void destroy() {
        stopCore();
        listener = null;
    }

    @Override
    public synchronized int register(String userName, String password) {
        this.userName = userName;
        this.registerCallId = null;
        return sendRegister(3600);
    }

    @Override
    public int unregister() {
        return sendRegister(0);
    }

    @Override
    public int refreshRegister() {
        return sendRegister(3600);
    }

    private synchronized int sendRegister(int expires) {
        this.expires = expires;
        try {
            if (null == registerCallId) {
                registerCallId = provider.getNewCallId();
            }
            Request request = request(server(null), Request.REGISTER, registerCallId, ++registerSeq, userName);
            request.addHeader(headerFactory.createExpiresHeader(expires));
            setRegistrationState(RegistrationState.REGISTRATION_PROGRESS, "Registration in progress");
            provider.getNewClientTransaction(request).sendRequest();
            return 0;
        } catch (Exception e) {
            LogUtil.e(e);
            setRegistrationState(RegistrationState.REGISTRATION_FAILED, String.valueOf(e.getMessage()));
            return -1;
        }
    }

    /** sip:user@host:port at the server, or the server's own sip:host:port for a null user. */
    private SipURI server(String user) throws ParseException {
        SipURI uri = addressFactory.createSipURI(user, host);
        uri.setPort(port);
        return uri;
    }

    private ContactHeader contact() throws ParseException {
        SipURI uri = addressFactory.createSipURI(userName, point.getIPAddress());
        uri.setPort(point.getPort());
        uri.setTransportParam(transport);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    /** A request from the user, To the target user at the server. */
    private Request request(SipURI uri, String method, CallIdHeader callId, long seq, String target) throws Exception {
        Address from = addressFactory.createAddress(addressFactory.createSipURI(userName, host));
        Address to = addressFactory.createAddress(addressFactory.createSipURI(target, host));
        Request request = messageFactory.createRequest(uri, method, callId, headerFactory.createCSeqHeader(seq, method),
                headerFactory.createFromHeader(from, Long.toHexString(System.nanoTime())), headerFactory.createToHeader(to, null),
                Collections.singletonList(headerFactory.createViaHeader(point.getIPAddress(), point.getPort(), transport, null)),
                headerFactory.createMaxForwardsHeader(70));
        if (!Request.MESSAGE.equals(method)) {
            request.addHeader(contact());
        }
        return request;
    }

    @Override
    public synchronized int sendInvite(String destination, String sdp) {
        calleeNumber = destination;
        callDirection = CallDirection.OUTGOING;
        localSdp = sdp;
        remoteSdp = null;
        stateCode = 0;
        cancelling = false;
        try {
            Request request = request(server(destination), Request.INVITE, provider.getNewCallId(), 1, destination);
            request.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
            invite = provider.getNewClientTransaction(request);
            dialog = invite.getDialog();
            setCallStatus(CallStatus.CALLSTATE_INVITE);
            invite.sendRequest();
            return 0;
        } catch (Exception e) {
            LogUtil.e(e);
            stateCode = Response.SERVICE_UNAVAILABLE;
            setCallStatus(CallStatus.CALLSTATE_FAILED);
            return -1;
        }
    }

    @Override
    public synchronized int sendAnswer(String sdp) {
        try {
            localSdp = sdp;
            Response response = messageFactory.createResponse(Response.OK, incoming.getRequest());
            response.addHeader(contact());
            response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
            incoming.sendResponse(response);
            return 0;
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    @Override
    public synchronized int sendTerminate() {
        try {
            if (CallStatus.CALLSTATE_INCALL == callStatus) {
                dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
            } else if (CallDirection.OUTGOING == callDirection) {
                cancelling = true;
                provider.getNewClientTransaction(invite.createCancel()).sendRequest();
            } else if (null != incoming) {
                incoming.sendResponse(messageFactory.createResponse(Response.DECLINE, incoming.getRequest()));
                setCallStatus(CallStatus.CALLSTATE_END);
            }
            return 0;
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    @Override
    public synchronized int sendMessage(String message) {
        try {
            Request request = request(server(calleeNumber), Request.MESSAGE, provider.getNewCallId(), 1, calleeNumber);
            request.setContent(message, headerFactory.createContentTypeHeader("text", "plain"));
            provider.getNewClientTransaction(request).sendRequest();
            return 0;
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    private static String body(Message message) {
        return null != message.getRawContent() ? new String(message.getRawContent(), StandardCharsets.UTF_8) : null;
    }

    private void setRegistrationState(int state, String reason) {
        registrationState = state;
        if (null != listener) {
            listener.registrationStateCallback(this, reason);
        }
    }

    private void setCallStatus(int status) {
        callStatus = status;
        if (null != listener) {
            listener.sipSignalingCallback(this);
        }
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int status = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        if (Request.REGISTER.equals(method) && status >= 200) {
            if (status >= 300) {
                setRegistrationState(RegistrationState.REGISTRATION_FAILED, response.getReasonPhrase());
            } else {
                setRegistrationState(0 == expires ? RegistrationState.REGISTRATION_CLEARED : RegistrationState.REGISTRATION_OK, response.getReasonPhrase());
            }
        } else if (Request.INVITE.equals(method) && null != event.getClientTransaction()) {
            if (status == Response.RINGING) {
                setCallStatus(CallStatus.CALLSTATE_RING);
            } else if (status > Response.TRYING && status < 200) {
                setCallStatus(CallStatus.CALLSTATE_INPROGRESS);
            } else if (status < 300 && status >= 200) {
                try {
                    long seq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                    dialog.sendAck(dialog.createAck(seq));
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                remoteSdp = body(response);
                setCallStatus(CallStatus.CALLSTATE_INCALL);
            } else if (status >= 300) {
                stateCode = status;
                setCallStatus(cancelling ? CallStatus.CALLSTATE_END : CallStatus.CALLSTATE_FAILED);
            }
        } else if (Request.BYE.equals(method) && status >= 200) {
            setCallStatus(CallStatus.CALLSTATE_END);
        }
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (Request.INVITE.equals(method)) {
                incoming = provider.getNewServerTransaction(request);
                dialog = incoming.getDialog();
                calleeNumber = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
                callDirection = CallDirection.INCOMING;
                remoteSdp = body(request);
                setCallStatus(CallStatus.CALLSTATE_INVITE);
            } else if (Request.ACK.equals(method) && CallStatus.CALLSTATE_INVITE == callStatus) {
                // The ACK of the answered invite; those of the 200's retransmissions change nothing.
                setCallStatus(CallStatus.CALLSTATE_INCALL);
            } else if (Request.BYE.equals(method) || Request.CANCEL.equals(method)) {
                // The call ends even where the peer closes its connection as the answer goes out.
                try {
                    ServerTransaction transaction = null != event.getServerTransaction() ? event.getServerTransaction() : provider.getNewServerTransaction(request);
                    transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
                    if (Request.CANCEL.equals(method) && null != incoming) {
                        incoming.sendResponse(messageFactory.createResponse(Response.REQUEST_TERMINATED, incoming.getRequest()));
                    }
                } finally {
                    setCallStatus(CallStatus.CALLSTATE_END);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) {
            return;
        }
        String method = event.getClientTransaction().getRequest().getMethod();
        if (Request.REGISTER.equals(method)) {
            setRegistrationState(RegistrationState.REGISTRATION_FAILED, "Request timeout");
        } else if (Request.INVITE.equals(method)) {
            stateCode = Response.REQUEST_TIMEOUT;
            setCallStatus(CallStatus.CALLSTATE_FAILED);
        } else if (Request.BYE.equals(method)) {
            setCallStatus(CallStatus.CALLSTATE_END);
        }
    }

    @Override
    public synchronized void processIOException(IOExceptionEvent event) {
        if (RegistrationState.REGISTRATION_PROGRESS == registrationState) {
            setRegistrationState(RegistrationState.REGISTRATION_FAILED, "Transport error");
        } else if (callStatus < CallStatus.CALLSTATE_END) {
            stateCode = Response.SERVICE_UNAVAILABLE;
            setCallStatus(CallStatus.CALLSTATE_FAILED);
        }
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    @Override
    public int getRegistrationState() {
        return registrationState;
    }

    @Override
    public int getCallStatus() {
        return callStatus;
    }

    @Override
    public int getCallDirection() {
        return callDirection;
    }

    @Override
    public int getStateCode() {
        return stateCode;
    }

    @Override
    public String getCalleeNumber() {
        return calleeNumber;
    }

    @Override
    public String getRemoteSDP() {
        return remoteSdp;
    }

    @Override
    public String getLocalSDP() {
        return localSdp;
    }
}
