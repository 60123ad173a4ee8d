/*
 * Callbacks for SIP registration: in progress, succeeded, or failed with a CubeErrorCode giving
 * the reason.
 */
package cube.impl.signaling.sip;

import cube.service.common.model.CubeErrorCode;

public interface SipRegistrationListener {

    /**
     * 当注册服务器时调用。
     */
    void onSipRegistrationProcess();

    /**
     * 当注册成功时。
     */
    void onSipRegistrationSucceed();

    /**
     * 当注册失败时。
     */
    void onSipRegistrationFailed(CubeErrorCode errorCode);
}
