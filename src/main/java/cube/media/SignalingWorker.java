/*
 * Outbound side of call signaling: lifecycle, readiness, and sends addressed to a peer id.
 * SignalingAgent implements it by routing each send to its SSP or SIP worker. It also extends
 * ConnectionChangeListener.
 */
package cube.media;

import cube.core.ConnectionChangeListener;
import cube.data.model.reponse.MEDIA_OPERATE;

import org.json.JSONObject;

/**
 * 信令协作者输入及接口
 */
public interface SignalingWorker extends ConnectionChangeListener {

    public boolean start();

    public void stop();

    public boolean isReady();

    public boolean isSspActive();

    public boolean sendInvite(String to, String sdp);

    public boolean sendIncall(String to, String sdp);

    public boolean sendEnd(String to);

    public boolean sendCandidate(String to, JSONObject iceCandidate);

    public boolean sendMediaConsult(String to, MEDIA_OPERATE operate);

}
