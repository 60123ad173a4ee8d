// Stand-in for the maker's network library: a plain TCP session, one message a line, whose
// events go to its MessageHandler from a reader thread.
package genie.core.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Session {

    private final Socket socket;
    private final MessageHandler handler;
    private volatile boolean connected = true;

    public Session(Socket socket, MessageHandler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    /** Opens a session to address; start() begins reading it. */
    public static Session connect(InetSocketAddress address, MessageHandler handler) throws IOException {
        Socket socket = new Socket();
        socket.connect(address, 3000);
        return new Session(socket, handler);
    }

    /** Tells the handler the session is up, then reads its lines on a thread of its own. */
    public void start() {
        handler.onSessionStarted(this);
        handler.onSessionConnected(this);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    handler.onMessage(this, new Message(line.getBytes(StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                // The socket was closed or lost.
            }
            close();
        }, "genie-session");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized boolean write(Message message) {
        if (!connected) {
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(message.getPayload());
            out.write('\n');
            out.flush();
        } catch (IOException e) {
            close();
            return false;
        }
        handler.onMessageSent(this, message);
        return true;
    }

    public void close() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
        handler.onSessionClosed(0, this);
        handler.onSessionStopped(this);
    }
}
