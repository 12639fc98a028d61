/*
 * Base class for Robolectric tests. Before each test it starts a fresh PharmacyServer and loads
 * whatever user is stored; after each test it drains the main looper and stops the server. Its
 * helpers build prescriptions and pharmacies, store a user through AccountMgr, and wait for
 * asynchronous callbacks by pumping the main looper until a condition holds.
 */
package com.zaltefen.cyberscript;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import pharmacyserver.PharmacyServer;

/** Runs each test against a fresh stand-in server, with no stored user. */
public abstract class ServerTest {
    protected PharmacyServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = PharmacyServer.start();
        app = RuntimeEnvironment.getApplication();
        // Also hands AccountMgr the application context, which its saves and file handling
        // require.
        AccountMgr.loadUser(app);
    }

    @After
    public void stopServer() {
        // Runs callbacks and saves still queued on the main looper before the server is stopped.
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    /** Runs the main looper until done holds, as the app's callbacks arrive there. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit: a callback that never arrives fails the test with "timed out" instead
        // of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // onPostExecute callbacks are posted to the main looper, and idling it runs them; the
            // sleep gives the background request time to finish.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    protected static CPrescription rx(String number, String store) {
        CPrescription rx = new CPrescription();
        rx.RxNumber = number;
        rx.PharmacyNumber = store;
        return rx;
    }

    protected static CsPharmacy pharmacy(String pharmNo) {
        CsPharmacy pharm = new CsPharmacy();
        pharm.PharmNo = pharmNo;
        return pharm;
    }

    /** The user "ann" at pharmacy 1001 with the given outside prescriptions, stored on the device. */
    protected static CUser storedUser(CPrescription... outside) {
        CUser user = new CUser();
        user.Username = "ann";
        user.HomePharmacyNumber = "1001";
        // Copied into a mutable list so that the tests can add and remove prescriptions.
        user.OtherPrescriptions = new ArrayList<>(Arrays.asList(outside));
        base.user = user;
        // Written at once rather than through a posted save, so a loadUser right after finds this
        // user.
        AccountMgr.updateUserImmediately();
        return user;
    }

    /** Initializes base.user as the app's start does and waits for it. */
    protected void initUser() throws InterruptedException {
        boolean[] done = new boolean[2];
        // done[0] marks that the callback arrived, and done[1] holds its success flag, which is
        // checked after the wait.
        base.user.init(app, (success, error) -> { done[0] = true; done[1] = success; });
        await(() -> done[0]);
        assertTrue(done[1]);
    }
}
