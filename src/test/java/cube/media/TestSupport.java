/*
 * Test helpers that give each test freshly built module singletons and let it wait for
 * asynchronous work. reset stops the engine, runs the main-looper tasks that stopping posts,
 * disconnects, nulls the static instance fields through reflection and clears the shared session,
 * so the next getInstance builds new objects. startEngine calls reset, then sets the port, login,
 * Context and SIP setting in that order before startup. Work posted to the main looper runs only
 * when a test idles it, which waitFor does in a loop. The reflection helpers look a field up
 * through superclasses and make private ones accessible.
 */
package cube.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cube.core.EngineRoot;
import cube.impl.connection.ConnectionService;
import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.CubeSession;
import cube.service.media.MediaService;
import cube.service.user.UserState;
import cube.utils.SpUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in tests: the module's singletons live for the whole test run, so each test
 * starts from fresh ones, and waits on the main looper for what other threads post to it.
 */
final class TestSupport {

    static EngineRoot engine() {
        // CubeEngine's singleton, cast because login, startup and shutdown are EngineRoot methods.
        return (EngineRoot) CubeEngine.getInstance();
    }

    /**
     * Stops what a previous test started, then starts the engine with the media service for
     * cubeId (null: not logged in), SIP support as given, and the signalling server at port.
     */
    static RtcMediaService startEngine(Context context, String cubeId, boolean sip, int serverPort) throws Exception {
        reset();
        // Set before startup because startup connects a logged-in user with the configured port.
        engine().getCubeConfig().serverPort = serverPort;
        if (null != cubeId) {
            // With a null cubeId the session keeps the user state reset left, so the test runs
            // logged out.
            engine().login(cubeId);
        }
        // Settings are kept with the engine's Context, which startup sets too.
        setField(engine(), "context", context);
        // Written after the Context is set, since the setting is kept with it, and before startup,
        // so services read it while starting.
        SpUtil.setSupportSip(sip);
        engine().startup(context, new CubeLicense());
        // Throws ClassCastException if the registered media service is another type.
        return (RtcMediaService) engine().getService(MediaService.class);
    }

    static RtcMediaService startEngine(String cubeId, boolean sip, int serverPort) throws Exception {
        return startEngine(RuntimeEnvironment.getApplication(), cubeId, sip, serverPort);
    }

    static void reset() throws Exception {
        // Class initialisation runs once per class loader, so repeated calls only make sure
        // MediaLoader has been initialised.
        Class.forName("cube.impl.media.MediaLoader");
        engine().shutdown();
        // Runs the RTC close that stopping the media service posts.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionService.getInstance().disconnect();
        // Nulling each static instance makes the next getInstance build a new object.
        // ResponderService is the only one stopped here before its reference is dropped. A class
        // without a field named instance makes getStatic throw NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{SignalingAgent.class, RTCService.class, SipCallServiceImpl.class, ResponderService.class}) {
            Object instance = getStatic(type, "instance");
            if (instance instanceof ResponderService) {
                ((ResponderService) instance).stop();
            }
            setStatic(type, "instance", null);
        }
        ((List<?>) getStatic(RTCService.class, "listeners")).clear();
        // The session object is kept and its fields reset to a logged-out state with no call or
        // conference; the collections are cleared in place.
        CubeSession session = engine().getSession();
        session.user = null;
        session.userState = UserState.None;
        session.call = null;
        session.conference = null;
        session.callSessions.clear();
        session.conferences.clear();
    }

    /** Runs the main looper until condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Because the condition is checked right after each idle,
        // a condition that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with an AssertionError once the deadline has passed; the 20 ms sleep gives
            // other threads time between checks.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The mode RTCService's candidate flags are set for: SSP trickles with ICE, SIP does neither. */
    static String rtcMode() {
        boolean trickle = (Boolean) field(RTCService.getInstance(), "asyncCandidate");
        boolean iceDisabled = (Boolean) field(RTCService.getInstance(), "rtcIceDisabled");
        // For example, asyncCandidate true and rtcIceDisabled false give "SSP", both false give
        // "mixed", and both true give "mixed". A null flag throws NullPointerException on
        // unboxing.
        return trickle && !iceDisabled ? "SSP" : !trickle && iceDisabled ? "SIP" : "mixed";
    }

    /** The named field of target, declared by its class or a superclass. */
    static Object field(Object target, String name) {
        try {
            return declared(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Object target, String name, Object value) throws Exception {
        declared(target.getClass(), name).set(target, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        return declared(type, name).get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        declared(type, name).set(null, value);
    }

    /**
     * Walks from type up to its superclasses, so the nearest declaration of a shadowed name wins.
     * setAccessible makes private fields readable. Once the class without a superclass also lacks
     * the field, its NoSuchFieldException is thrown.
     */
    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        for (; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (null == type.getSuperclass()) {
                    throw e;
                }
            }
        }
    }
}
