/*
 * Checks that SipCoreEventHandler.toRtpSavpf rewrites every UDP/TLS/RTP/SAVPF profile in an SDP to
 * RTP/SAVPF, across several media lines, and returns null for null.
 */
package cube.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SipCoreEventHandlerTest {

    @Test
    public void toRtpSavpfSwapsTheSecureProfileEverywhere() {
        assertEquals("m=audio 9 RTP/SAVPF 111\r\nm=video 9 RTP/SAVPF 96",
                SipCoreEventHandler.toRtpSavpf("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96"));
        assertNull(SipCoreEventHandler.toRtpSavpf(null));
    }
}
