// Stand-in for the SDK engine's signalling server: it routes the SignalingService commands of one-to-one
// calls between the users connected to it, over TCP on loopback, one JSON object a line. A client's
// first line names its user ({"cubeId": X}); a user may have several connections. For each command X
// that user A sends with data.cubeId = B, A gets X-ack, B's connections get X-notify and A's other
// connections get X-sync. A command to a user with no connection is acked with 404 and goes nowhere;
// an invite to a user whose own invite to A is pending is acked with 1402, that user and its SDP.
package server;

import genie.core.net.Message;
import genie.core.net.MessageHandler;
import genie.core.net.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalingServer implements MessageHandler {

    /** The ack of a command to a user who has no connection. */
    public static final int NOT_CONNECTED = 404;

    /** The ack of an invite to a user whose own invite to the sender is pending. */
    public static final int CALLEE_IS_CALLING = 1402;

    private final Map<Session, String> users = new HashMap<>();
    /** The data of each invite not yet answered or ended, keyed by "caller>callee". */
    private final Map<String, JSONObject> invites = new HashMap<>();
    private ServerSocket serverSocket;
    private Thread acceptor;

    public static void main(String[] args) throws Exception {
        SignalingServer server = new SignalingServer();
        server.start(Integer.parseInt(args[0]));
        System.out.println("Signalling server listening on " + server.serverSocket.getLocalSocketAddress());
        server.acceptor.join();
    }

    /** Listens on port of the loopback address (0: a free one). */
    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Session(socket, this).start();
                }
            } catch (IOException e) {
                // Stopped.
            }
        }, "signaling-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        List<Session> sessions;
        synchronized (this) {
            sessions = new ArrayList<>(users.keySet());
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    /** Whether cubeId has named itself on a connection. */
    public synchronized boolean isConnected(String cubeId) {
        return !sessionsOf(cubeId).isEmpty();
    }

    @Override
    public synchronized void onMessage(Session session, Message message) {
        // A closed session may still hand over the lines it had read.
        if (!session.isConnected()) {
            return;
        }
        try {
            JSONObject line = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            String sender = users.get(session);
            if (null == sender) {
                users.put(session, line.getString("cubeId"));
                return;
            }
            route(session, sender, line.getString("module"), line.getString("command"), line.optJSONObject("data"));
        } catch (JSONException e) {
            System.err.println("Signalling server: bad line: " + e.getMessage());
        }
    }

    private void route(Session from, String sender, String module, String command, JSONObject data) throws JSONException {
        String peer = null != data ? data.optString("cubeId", null) : null;
        List<Session> peerSessions = sessionsOf(peer);
        JSONObject peerUser = new JSONObject().put("cubeId", peer);
        if (peerSessions.isEmpty()) {
            write(from, module, command + "-ack", status(NOT_CONNECTED, peer + " is not connected"), new JSONObject().put("user", peerUser));
            return;
        }

        if ("invite".equals(command)) {
            JSONObject crossing = invites.get(peer + ">" + sender);
            if (null != crossing) {
                JSONObject reverse = new JSONObject().put("user", peerUser).put("sdp", crossing.opt("sdp"));
                write(from, module, "invite-ack", status(CALLEE_IS_CALLING, peer + " is calling " + sender), reverse);
                return;
            }
            invites.put(sender + ">" + peer, data);
        } else if ("answer".equals(command) || "cancel".equals(command) || "bye".equals(command)) {
            invites.remove(sender + ">" + peer);
            invites.remove(peer + ">" + sender);
        }

        // The peer hears what the sender sent, with the sender as user; the sender's connections
        // hear it with the peer as user.
        JSONObject notify = new JSONObject(data.toString()).put("user", new JSONObject().put("cubeId", sender));
        notify.remove("cubeId");
        JSONObject sync = new JSONObject(notify.toString()).put("user", peerUser);
        write(from, module, command + "-ack", status(200, "OK"), new JSONObject().put("user", peerUser));
        for (Session session : peerSessions) {
            write(session, module, command + "-notify", status(200, "OK"), notify);
        }
        for (Session session : sessionsOf(sender)) {
            if (session != from) {
                write(session, module, command + "-sync", status(200, "OK"), sync);
            }
        }
    }

    private List<Session> sessionsOf(String cubeId) {
        List<Session> sessions = new ArrayList<>();
        for (Map.Entry<Session, String> entry : users.entrySet()) {
            if (entry.getValue().equals(cubeId)) {
                sessions.add(entry.getKey());
            }
        }
        return sessions;
    }

    private static JSONObject status(int code, String desc) throws JSONException {
        return new JSONObject().put("code", code).put("desc", desc);
    }

    private static void write(Session session, String module, String command, JSONObject status, JSONObject data) throws JSONException {
        JSONObject line = new JSONObject().put("module", module).put("command", command).put("status", status).put("data", data);
        session.write(new Message(line.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** A user whose last connection is gone leaves no invite pending. */
    @Override
    public synchronized void onSessionClosed(int reason, Session session) {
        String cubeId = users.remove(session);
        if (null != cubeId && sessionsOf(cubeId).isEmpty()) {
            Iterator<String> keys = invites.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith(cubeId + ">") || key.endsWith(">" + cubeId)) {
                    keys.remove();
                }
            }
        }
    }
}
