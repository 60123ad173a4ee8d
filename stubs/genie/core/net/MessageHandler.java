// Stand-in for the maker's network library: the events of a session.
package genie.core.net;

public interface MessageHandler {

    void onSessionStarted(Session session);

    void onSessionStopped(Session session);

    void onSessionConnected(Session session);

    void onSessionPaused(Session session);

    void onMessage(Session session, Message message);

    void onMessageSent(Session session, Message message);

    void onSessionClosed(int reason, Session session);
}
