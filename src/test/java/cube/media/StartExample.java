/*
 * Demonstration test that prints the state of the started module instead of asserting it. It loads
 * MediaLoader, starts the engine without a login and with an empty licence, then reads the media
 * service, the signalling agent, the SSP worker's registration and the RTC engine. Finally it
 * shuts down and prints the agent's state again. Unlike the other tests it does not use
 * TestSupport.reset.
 */
package cube.media;

import cube.core.EngineRoot;
import cube.impl.connection.ConnectionService;
import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as the README's start command runs it: the engine loads the module, creates
 * the media service it registers, licenses and starts it, then stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Class.forName runs MediaLoader's static initialisation before the engine starts.
        Class.forName("cube.impl.media.MediaLoader");
        EngineRoot engine = (EngineRoot) CubeEngine.getInstance();
        engine.startup(RuntimeEnvironment.getApplication(), new CubeLicense());
        System.out.println("Media service started: " + engine.getService(MediaService.class).getClass().getName());
        System.out.println("Signalling agent started: " + SignalingAgent.getInstance().isStarted());
        System.out.println("SSP worker listening on SignalingService: "
                + ConnectionService.getInstance().getListeners("SignalingService").contains(SignalingAgent.getInstance().getSspWorker()));
        System.out.println("RTC engine initialised: " + RTCService.getInstance().getClass().getName());
        engine.shutdown();
        // Shows whether stopping the media service also stopped the signalling agent.
        System.out.println("Media service stopped; signalling agent started: " + SignalingAgent.getInstance().isStarted());
    }
}
