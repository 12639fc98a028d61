/*
 * Drives the app's start-up, registration and lookup services against a local HTTP server on port
 * 8383 under Robolectric, and checks what reaches their callbacks. Every lookup callback writes
 * into one shared two-slot result array, and awaitResult blocks until either slot is set. A test
 * must therefore clear the slots it reads before starting the next lookup. answerCutOff swaps the
 * server for one that sends a truncated answer, and the @After method shuts that one down.
 */
package com.zaltefen.cyberscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.Muscogee.cyberscript.R;
import com.sun.net.httpserver.HttpServer;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.services.PharmacyLookupSvc;
import com.zaltefen.cyberscript.services.RxLookupSvc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class StartAndLookupTest extends ServerTest {

    /**
     * Slot 0 takes the success value and slot 1 the error message; the refill callback instead
     * puts the pharmacy in slot 1, which awaitResult also treats as done.
     */
    private final Object[] result = new Object[2];

    private final PharmacyLookupSvc.PharmacyLookupCallback pharmacyCallback = new PharmacyLookupSvc.PharmacyLookupCallback() {
        @Override
        public void onSuccess(CsPharmacy pharmacy) { result[0] = pharmacy; }

        @Override
        public void onError(String errorMsg) { result[1] = errorMsg; }
    };

    private final RxLookupSvc.RxLookupCallback rxCallback = new RxLookupSvc.RxLookupCallback() {
        @Override
        public void onSuccess(List<CPrescription> prescriptions) { result[0] = prescriptions; }

        @Override
        public void onError(String errorMessage) { result[1] = errorMessage; }
    };

    private HttpServer cutOffServer;

    /**
     * Returns as soon as either slot is non-null, so a value left over from an earlier lookup ends
     * the wait at once.
     */
    private void awaitResult() throws InterruptedException {
        await(() -> result[0] != null || result[1] != null);
    }

    /** Puts a server in the stand-in's place that answers every request with a cut-off document. */
    private void answerCutOff() throws Exception {
        server.stop();
        // Binds the same localhost:8383 port that PharmacyServer listens on, which only works
        // after the stop above has freed it; otherwise create throws a BindException.
        cutOffServer = HttpServer.create(new InetSocketAddress("localhost", 8383), 0);
        cutOffServer.createContext("/", ex -> {
            // An unclosed XML document sent with status 200, so the failure comes from reading the
            // body and not from the connection.
            byte[] body = "<Lookup_Resp><Pharmacy><Pharmacy_Number>1001".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        cutOffServer.start();
        // Cleared so that only the next lookup's answer can end awaitResult.
        result[0] = null;
        result[1] = null;
    }

    @After
    public void stopCutOffServer() {
        if (cutOffServer != null) cutOffServer.stop(0);
    }

    @Test
    public void startInitializesTheStoredUserAndSavesIt() throws Exception {
        storedUser(rx("RX2", "1001"), rx("RX9", "1001"));
        // Cleared so that setting up the activity has to build the user from the stored data.
        base.user = null;

        Robolectric.buildActivity(base.class).setup();
        CUser user = base.user;
        await(user::isInitialized);

        assertEquals("1001", user.getPharmacy().PharmNo);
        assertTrue(user.getDeviceId().length() > "ANDROID".length());
        List<CProfile> unclaimed = user.getProfiles();
        assertEquals(2, unclaimed.size());
        assertEquals("Bob Stone", unclaimed.get(0).Patient.Name);
        assertEquals("RX2", unclaimed.get(0).Prescriptions.get(0).RxNumber);
        assertNull(unclaimed.get(1).Patient);
        assertEquals("RX9", unclaimed.get(1).Prescriptions.get(0).RxNumber);

        // Runs the main-thread tasks the start left queued, so any saving they do is finished
        // before loadUser reads the user back.
        ShadowLooper.idleMainLooper();
        AccountMgr.loadUser(app);
        assertEquals(user.getDeviceId(), base.user.getDeviceId());

        // Offline, both lookups fail, and the start hears of it once.
        server.stop();
        int[] failures = new int[1];
        base.user.init(app, (success, error) -> { if (!success) failures[0]++; });
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counting the first failure is not enough, because a second lookup may still be running
        // or queued on the AsyncTask pool. The wait therefore also needs the pool idle, and the
        // looper is idled afterwards to deliver any late callback before the count of 1 is
        // checked.
        await(() -> failures[0] > 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(1, failures[0]);
    }

    @Test
    public void registersANewUserAtALookedUpPharmacy() throws Exception {
        new PharmacyLookupSvc(app).lookup("1002", pharmacyCallback);
        awaitResult();
        CUser user = new CUser();
        base.user = user;
        boolean[] done = new boolean[2];
        // done[0] records that the callback ran at all and done[1] keeps its success flag, since a
        // failed registration would also end the wait.
        user.initRegistration((CsPharmacy) result[0], app, (success, error) -> { done[0] = true; done[1] = success; });
        await(() -> done[0]);

        assertTrue(done[1]);
        assertEquals("1002", user.getPharmacy().PharmNo);
        assertEquals(app.getString(R.string.DefaultUserName), user.getUsername());
        assertTrue(user.getDeviceId().startsWith("ANDROID"));
    }

    @Test
    public void pharmacyLookupAnswersThePharmacyOrTheServersError() throws Exception {
        new PharmacyLookupSvc(app).lookup("1001", pharmacyCallback);
        awaitResult();
        assertEquals("1001", ((CsPharmacy) result[0]).PharmNo);

        // Only slot 0 needs clearing; slot 1 is still null because the first lookup succeeded.
        result[0] = null;
        new PharmacyLookupSvc(app).lookup("7777", pharmacyCallback);
        awaitResult();
        assertNull(result[0]);
        // The server's own error text reaches onError unchanged.
        assertEquals("Pharmacy 7777 was not found", result[1]);

        answerCutOff();
        new PharmacyLookupSvc(app).lookup("1001", pharmacyCallback);
        awaitResult();
        assertEquals(app.getString(R.string.R10006), result[1]);
    }

    @Test
    public void statusCheckNeedsThePatientsSecurityCode() throws Exception {
        new RxLookupSvc(app).lookupRx("RX1", "1001", "0412", rxCallback);
        awaitResult();
        CPrescription found = ((List<CPrescription>) result[0]).get(0);
        assertEquals("Ann Lee", found.PatientName);
        assertTrue(found.isLookupSuccess());

        result[0] = null;
        new RxLookupSvc(app).lookupRx("RX1", "1001", "9999", rxCallback);
        awaitResult();
        // A wrong code still comes back through onSuccess; the mismatch shows only in the
        // prescription's isLookupSuccess.
        assertFalse(((List<CPrescription>) result[0]).get(0).isLookupSuccess());

        result[0] = null;
        new RxLookupSvc(app).lookupRx("RX1", "1001", "", rxCallback);
        // There is no awaitResult here, so the empty code must be rejected, and onError called,
        // before lookupRx returns.
        assertEquals(app.getString(R.string.secCodeError_general), result[1]);

        answerCutOff();
        new RxLookupSvc(app).lookupRx("RX1", "1001", "0412", rxCallback);
        awaitResult();
        assertNull(result[0]);
        assertEquals(app.getString(R.string.R10006), result[1]);
    }

    @Test
    public void refillLookupForAUserAtAPharmacy() throws Exception {
        List<CPrescription> rxs = new ArrayList<>(Arrays.asList(rx("RX2", "1001"), rx("RX3", "1001")));
        new RxLookupSvc(app).lookupRxRefillsForUser(pharmacy("1001"), rxs, "ann", new RxLookupSvc.RxRefillLookupCallback() {
            @Override
            public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingMgr) {
                // On success, slot 1 holds the pharmacy and not an error message, so the cast
                // below depends on the success path having run.
                result[0] = prescriptions;
                result[1] = pharmacy;
            }

            @Override
            public void onError(String errorMessage) { result[1] = errorMessage; }
        });
        awaitResult();

        List<CPrescription> found = (List<CPrescription>) result[0];
        assertEquals(2, found.size());
        for (CPrescription rx : found) {
            // Each prescription carries the patient's name and the pharmacy number, although the
            // lookup was made for the user ann.
            assertEquals("Bob Stone", rx.PatientName);
            assertEquals("1001", rx.PharmacyNumber);
        }
        assertEquals("1001", ((CsPharmacy) result[1]).PharmNo);
    }
}
