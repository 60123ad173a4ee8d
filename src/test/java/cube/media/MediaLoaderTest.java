/*
 * Starting the engine through TestSupport yields a media service, starts SignalingAgent and
 * creates the local RTC view, while the signaling service stays unconnected. Shutting the engine
 * down stops SignalingAgent again, which shows the loaded media service follows the engine's
 * lifecycle.
 */
package cube.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cube.impl.connection.ConnectionService;
import cube.impl.rtc.RTCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    @Test
    public void engineStartsAndStopsTheLoadedMediaService() throws Exception {
        RtcMediaService service = TestSupport.startEngine(null, false, 0);
        assertNotNull(service);
        assertTrue(SignalingAgent.getInstance().isStarted());
        assertNotNull(RTCService.getInstance().getLocalView());
        assertFalse(ConnectionService.getInstance().isConnected("SignalingService"));
        TestSupport.engine().shutdown();
        assertFalse(SignalingAgent.getInstance().isStarted());
    }
}
