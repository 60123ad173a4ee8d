// Stand-in for the SDK engine's result callback.
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeCallback<T> {

    void onSucceed(T result);

    void onFailed(CubeError error);
}
