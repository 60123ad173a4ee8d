// Stand-in for the SDK engine's connection listener: the messages and events of one module.
package cube.impl.connection;

import genie.api.TalkError;

import java.util.List;

import org.json.JSONObject;

public interface ConnectionListener {

    void dispatchMessage(String module, String command, JSONObject status, JSONObject data);

    void onRawMessage(String module, String command, JSONObject status, JSONObject data);

    void onRawEvent(String module, String event, JSONObject status, JSONObject data);

    void onPeersUpdated(List<String> peers);

    void onMuteChanged(boolean mute);

    void onStateCodeChanged(int stateCode);

    void onTalkError(String cubeId, TalkError error);

    /** The connection was lost. */
    void dispose();
}
