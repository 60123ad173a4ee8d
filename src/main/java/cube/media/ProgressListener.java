/*
 * The loss rate is a fraction of the probes sent, for example 0.05 when 1 of 20 is lost.
 */
package cube.media;

/**
 * Results of ResponderService: the own and the peer delay of a time exchange, and the min and
 * max delay and loss rate of a probe round.
 */
public interface ProgressListener {

    void onProgress(long selfValue, long peerValue);

    void onProgressRate(long selfValue, long peerValue, float lossRate);
}
