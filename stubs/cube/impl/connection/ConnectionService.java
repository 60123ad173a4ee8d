// Stand-in for the SDK engine's connection: one session to the signalling server, one JSON object
// a line ({module, command, status, data}; the first line names the user), whose messages go to
// the listeners of their module; and named sessions that other services open with handlers of
// their own.
package cube.impl.connection;

import cube.utils.log.LogUtil;

import genie.core.net.Message;
import genie.core.net.MessageHandler;
import genie.core.net.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionService implements MessageHandler {

    private static final ConnectionService instance = new ConnectionService();

    private final Map<String, List<ConnectionListener>> listeners = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile Session session;

    public static ConnectionService getInstance() {
        return instance;
    }

    public void addConnectionListener(String module, ConnectionListener listener) {
        List<ConnectionListener> list = listeners.computeIfAbsent(module, m -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeConnectionListener(String module, ConnectionListener listener) {
        List<ConnectionListener> list = listeners.get(module);
        if (null != list) {
            list.remove(listener);
        }
    }

    public List<ConnectionListener> getListeners(String module) {
        return listeners.get(module);
    }

    /** A named session's state, or the server connection's for a module. */
    public boolean isConnected(String name) {
        Session named = sessions.get(name);
        Session current = null != named ? named : session;
        return null != current && current.isConnected();
    }

    public boolean connect(String host, int port, String cubeId) {
        try {
            session = Session.connect(new InetSocketAddress(host, port), this);
            session.start();
            return session.write(new Message(new JSONObject().put("cubeId", cubeId).toString().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            LogUtil.e(e);
            return false;
        }
    }

    public void disconnect() {
        if (null != session) {
            session.close();
        }
    }

    public boolean send(String module, String command, JSONObject data) {
        Session current = session;
        if (null == current) {
            return false;
        }
        try {
            JSONObject line = new JSONObject().put("module", module).put("command", command).put("data", data);
            return current.write(new Message(line.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            return false;
        }
    }

    /** Opens a session of its own under name, whose events go to handler. */
    public boolean connect(String name, InetSocketAddress address, MessageHandler handler) {
        try {
            Session session = Session.connect(address, handler);
            // Named before it starts, so a handler told it is connected finds it at once.
            sessions.put(name, session);
            session.start();
            return true;
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }

    public Session getSession(String name) {
        return sessions.get(name);
    }

    @Override
    public void onMessage(Session session, Message message) {
        try {
            JSONObject line = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            String module = line.getString("module");
            List<ConnectionListener> list = listeners.get(module);
            if (null != list) {
                for (ConnectionListener listener : list) {
                    listener.dispatchMessage(module, line.getString("command"), line.optJSONObject("status"), line.optJSONObject("data"));
                }
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onSessionClosed(int reason, Session closed) {
        for (List<ConnectionListener> list : listeners.values()) {
            for (ConnectionListener listener : list) {
                listener.dispose();
            }
        }
    }
}
