// Stand-in for the maker's network library: the events of a session; a handler overrides those it
// acts on.
package genie.core.net;

public interface MessageHandler {

    default void onSessionStarted(Session session) {
    }

    default void onSessionStopped(Session session) {
    }

    default void onSessionConnected(Session session) {
    }

    default void onSessionPaused(Session session) {
    }

    default void onMessage(Session session, Message message) {
    }

    default void onMessageSent(Session session, Message message) {
    }

    default void onSessionClosed(int reason, Session session) {
    }
}
