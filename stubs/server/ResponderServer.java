// Stand-in for the call-quality responder that ResponderService probes (port 4004): on loopback,
// it stamps each probe line with its own receive and transmit times and sends it back.
package server;

import genie.core.net.Message;
import genie.core.net.MessageHandler;
import genie.core.net.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderServer implements MessageHandler {

    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** Listens on loopback at port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(server.accept(), this);
                    sessions.add(session);
                    session.start();
                }
            } catch (IOException e) {
                // The server socket was closed.
            }
        }, "responder");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Session session : sessions) {
            session.close();
        }
    }

    @Override
    public void onMessage(Session session, Message message) {
        long receive = System.currentTimeMillis();
        try {
            JSONObject probe = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            JSONObject timestamp = probe.getJSONObject("timestamp");
            timestamp.put("receive", receive);
            timestamp.put("transmit", System.currentTimeMillis());
            session.write(new Message(probe.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            // Not a probe: dropped.
        }
    }

    @Override
    public void onSessionStopped(Session session) {
        sessions.remove(session);
    }

    /** Runs the responder on the port given, 4004 by default, until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = new ResponderServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 4004);
        System.out.println("Responder listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
        Thread.currentThread().join();
    }
}
