package cube.media;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import cube.core.EngineRoot;
import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    @Test
    public void engineStartsAndStopsTheLoadedMediaService() throws Exception {
        Class.forName("cube.impl.media.MediaLoader");
        EngineRoot engine = (EngineRoot) CubeEngine.getInstance();
        engine.startup(RuntimeEnvironment.getApplication(), new CubeLicense());
        assertTrue(engine.getService(MediaService.class) instanceof RtcMediaService);
        assertTrue(SignalingAgent.getInstance().isStarted());
        assertTrue(RTCService.getInstance().getLocalView() != null);
        engine.shutdown();
        assertTrue(!SignalingAgent.getInstance().isStarted());
    }
}
