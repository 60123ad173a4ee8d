// Stand-in for the SDK engine's entry point: the engine singleton, its Context, session and settings.
package cube.service;

import android.content.Context;

import cube.core.EngineRoot;
import cube.service.common.model.CubeConfig;

public class CubeEngine {

    private static final EngineRoot instance = new EngineRoot();

    protected Context context;
    protected final CubeSession session = new CubeSession();
    protected final CubeConfig config = new CubeConfig();

    public static CubeEngine getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public CubeSession getSession() {
        return session;
    }

    public CubeConfig getCubeConfig() {
        return config;
    }
}
