// Stand-in for the SDK engine's core (the host that loads this module): it keeps the services
// registered with it, creates each with the application Context, hands it the licence and starts it.
package cube.core;

import android.content.Context;

import cube.impl.connection.ConnectionService;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.user.UserState;
import cube.service.user.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

public class EngineRoot extends CubeEngine {

    private final Map<Class<?>, Class<?>> registry = new LinkedHashMap<>();
    private final Map<Class<?>, CubeService> services = new LinkedHashMap<>();

    public void register(Class<?> type, Class<?> implementation) {
        registry.put(type, implementation);
    }

    /** Logging in gives the session its user. */
    public void login(String cubeId) {
        session.user = new User(cubeId);
        session.userState = UserState.LoginSucceed;
    }

    /** Connects a logged-in user, then creates, licenses and starts every registered service. */
    public void startup(Context context, CubeLicense license) throws Exception {
        this.context = context.getApplicationContext();
        if (session.userState == UserState.LoginSucceed) {
            ConnectionService.getInstance().connect(config.serverHost, config.serverPort, session.user.cubeId);
        }
        for (Map.Entry<Class<?>, Class<?>> entry : registry.entrySet()) {
            CubeService service = (CubeService) entry.getValue().getConstructor(Context.class).newInstance(this.context);
            service.setLicense(license);
            service.start();
            services.put(entry.getKey(), service);
        }
    }

    public void shutdown() {
        for (CubeService service : services.values()) {
            service.stop();
        }
        services.clear();
        ConnectionService.getInstance().disconnect();
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
