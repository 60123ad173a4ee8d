// Stand-in for the SDK engine's service contract: the engine licenses, starts and stops each service.
package cube.core;

import cube.impl.license.CubeLicense;

public interface CubeService {

    void setLicense(CubeLicense license);

    void start();

    void stop();
}
