/*
 * Single-method callback that receives an integer status.
 */
package cube.media;

public interface StatusListener {
    void onStatus(int status);
}
