/*
 * Callbacks from a CubeSipCore, each passing the reporting core so the listener can read its state
 * getters.
 */
package cube.impl.signaling.sip;

public interface CubeSipCoreListener {

    void registrationStateCallback(CubeSipCore cubeSipCore, String registrationStatus);

    void sipSignalingCallback(CubeSipCore cubeSipCore);

    void monitorStartCallback(CubeSipCore cubeSipCore);

    void messageReceivedCallback(CubeSipCore cubeSipCore, String from, String message);

}
