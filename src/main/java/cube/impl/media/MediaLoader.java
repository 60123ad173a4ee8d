/*
 * Registers RtcMediaService as the MediaService implementation on the CubeEngine instance, which
 * must be an EngineRoot, when this class first initializes.
 */
package cube.impl.media;

import cube.core.EngineRoot;
import cube.media.RtcMediaService;
import cube.service.CubeEngine;
import cube.service.media.MediaService;

public class MediaLoader {

    static {
        EngineRoot engineRoot = (EngineRoot) CubeEngine.getInstance();
        engineRoot.register(MediaService.class, RtcMediaService.class);
    }
}
