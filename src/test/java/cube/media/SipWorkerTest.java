/*
 * Drives SipWorker's core lifecycle against sipp: each startWithServer, or a network change with a
 * new local address, replaces the core object, and registrations are seen through a listener that
 * records "ok" or the failing error code's name. The second test keeps the app's "cert" asset, so
 * the worker speaks TLS, reached through socat placed in front of sipp. tearDown reuses
 * SipCallServiceImplTest.stopAll to kill those processes and reset TestSupport.
 */
package cube.media;

import static cube.media.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cube.impl.signaling.sip.SipRegistrationListener;
import cube.service.common.model.CubeErrorCode;
import cube.utils.SpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipWorkerTest {

    /**
     * Synchronized since registration callbacks add to it while waitFor polls it from the test
     * thread.
     */
    final List<String> registrations = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws Exception {
        SipCallServiceImplTest.stopAll();
    }

    SipWorker worker() {
        SipWorker worker = SignalingAgent.getInstance().getSipWorker();
        // Installed on every call, so each test hears its own registrations.
        worker.setRegistrationListener(new SipRegistrationListener() {
            public void onSipRegistrationProcess() {
            }

            public void onSipRegistrationSucceed() {
                registrations.add("ok");
            }

            public void onSipRegistrationFailed(CubeErrorCode errorCode) {
                registrations.add(errorCode.name());
            }
        });
        return worker;
    }

    @Test
    public void restartsOnANewServerAndANewAddressAndUnregisters() throws Exception {
        TestSupport.startEngine(SipCallServiceImplTest.noCert(), "alice", true, 0);
        SipCallServiceImplTest.sipp("conference.xml");
        SipWorker worker = worker();
        // The core that start() built before there was a server, then one for a server where
        // nothing listens, then one for the conference's server, which registers.
        Object first = field(worker, "core");
        worker.startWithServer("127.0.0.1", 5062);
        // Starting on a port where nothing listens still builds a new core and leaves the worker
        // active.
        TestSupport.waitFor(() -> worker.isSspActive() && field(worker, "core") != first);
        Object second = field(worker, "core");
        worker.startWithServer("127.0.0.1", 5060);
        worker.register("alice", "secret");
        // With sipp on 5060 a new core is built and the register succeeds once.
        TestSupport.waitFor(() -> registrations.size() == 1 && field(worker, "core") != second);
        assertEquals("ok", registrations.get(0));

        // A new local address restarts the core, which registers again.
        Object third = field(worker, "core");
        // Setting a different local address by reflection makes the network change look like a new
        // address.
        TestSupport.setField(worker, "localIp", "10.0.0.1");
        worker.onNetworkChanged(true);
        // The changed address restarts the core, which registers again, giving a second "ok".
        TestSupport.waitFor(() -> registrations.size() == 2 && field(worker, "core") != third);

        // The cleared registration is told as a failure and stops the worker.
        worker.unregister();
        TestSupport.waitFor(() -> registrations.size() == 3 && !worker.isSspActive());
        // Unregistering reports Unauthorized as the third entry and leaves the worker inactive.
        assertEquals(Arrays.asList("ok", "ok", CubeErrorCode.Unauthorized.name()), registrations);
    }

    @Test
    public void certAssetMakesTheCoreSpeakTlsOn5061() throws Exception {
        // This start keeps the real assets, so the "cert" asset is unpacked to the paths SpUtil
        // returns.
        TestSupport.startEngine("alice", true, 0);
        String key = SpUtil.getCertKeyPath();
        String crt = SpUtil.getCertCrtPath();
        assertTrue(new File(key).isFile() && new File(crt).isFile());
        // sipp has no TLS in Debian's build: socat ends TLS with the asset's key and certificate,
        // which the core trusts, in front of it.
        SipCallServiceImplTest.sipp("conference.xml");
        // socat terminates TLS on 5061 with the asset's key and certificate and forwards each
        // connection to sipp on 5060.
        SipCallServiceImplTest.start(5061, "socat", "OPENSSL-LISTEN:5061,bind=127.0.0.1,reuseaddr,fork,verify=0,cert=" + crt + ",key=" + key, "TCP:127.0.0.1:5060");
        SipWorker worker = worker();
        worker.startWithServer("127.0.0.1", 5060);
        worker.register("alice", "secret");
        TestSupport.waitFor(() -> !registrations.isEmpty());
        assertEquals(Arrays.asList("ok"), registrations);
        // Though started with 5060, the worker moves to 5061 because the certificate exists, and
        // registration over TLS succeeds.
        assertEquals(5061, field(worker, "port"));
    }
}
