/*
 * Robolectric tests of CUser's account operations against a server that ServerTest starts fresh
 * for each test. Each helper starts one asynchronous call, copies the callback arguments into the
 * shared result array, and pumps the main looper through await until the callback has fired. The
 * tests build the user "ann" at pharmacy 1001, and their assertions expect certain data on the
 * server: RX1 for Ann Lee, RX2 and RX3 for Bob Stone, RX4 at pharmacy 1002, no RX8, and no
 * pharmacy 7777.
 */
package com.zaltefen.cyberscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

    /**
     * Callback arguments of the latest helper call: the success flag or result, then the error,
     * then the profile.
     */
    private final Object[] result = new Object[3];

    private void claim(CUser user, String rxNumber) throws InterruptedException {
        // Cleared so that await waits for this call's callback and not for a value left from the
        // previous call.
        result[0] = result[1] = result[2] = null;
        user.claimProfile(app, rxNumber, "1001", (success, error, prof) -> {
            result[0] = success;
            result[1] = error;
            result[2] = prof;
        });
        await(() -> result[0] != null);
    }

    private void loadProfiles(CUser user) throws InterruptedException {
        result[0] = null;
        // The profile list itself is the signal, so a callback that delivers null profiles makes
        // the wait time out.
        user.loadProfiles(app, (profiles, error) -> result[0] = profiles);
        await(() -> result[0] != null);
    }

    private void changePharmacy(CUser user, String pharmNo) throws InterruptedException {
        result[0] = null;
        user.changePharmacy(app, pharmacy(pharmNo), new CUser.ChangePharmacyCallback() {
            @Override
            public void onSuccess() { result[0] = true; }

            @Override
            public void onError(String error) { result[0] = error; }
        });
        await(() -> result[0] != null);
    }

    private void delete(CUser user, String password) throws InterruptedException {
        result[0] = null;
        user.delete(app, password, (success, error) -> { result[0] = success; result[1] = error; });
        await(() -> result[0] != null);
    }

    /** ann, started with Bob's RX2 and the unknown RX9 outside, who then claims her own RX1. */
    private CUser annWithClaimAndOutside() throws InterruptedException {
        // Both prescriptions start outside any profile; RX9 is unknown to the server.
        CUser user = storedUser(rx("RX2", "1001"), rx("RX9", "1001"));
        initUser();
        claim(user, "RX1");
        return user;
    }

    @Test
    public void claimProfileAddsTheServersProfileOrTellsWhyNot() throws Exception {
        CUser user = storedUser(rx("RX2", "1001"));
        initUser();

        // Claiming Bob's RX2 is expected to return his profile with two prescriptions, mark it
        // claimed, empty OtherPrescriptions, and record patient 2 as claimed on the server.
        claim(user, "RX2");
        assertTrue((Boolean) result[0]);
        CProfile bob = (CProfile) result[2];
        assertEquals(Arrays.asList(bob), user.getProfiles());
        assertTrue(bob.isClaimed());
        assertEquals(2, bob.Prescriptions.size());
        assertTrue(user.OtherPrescriptions.isEmpty());
        assertTrue(server.claimedPatientIds("ann").contains(2));

        // RX8 is unknown, so the message is ProfileNotFound with the number filled in.
        claim(user, "RX8");
        assertFalse((Boolean) result[0]);
        assertEquals(app.getString(R.string.ProfileNotFound, "RX8"), result[1]);

        // RX3 belongs to Bob Stone, whose profile is already present, so the error names him
        // followed by the AlreadyPresent text.
        claim(user, "RX3");
        assertFalse((Boolean) result[0]);
        assertEquals("Bob Stone " + app.getString(R.string.AlreadyPresent), result[1]);
    }

    @Test
    public void loadProfilesLooksUpFlaggedProfilesAndDropsFailingOnes() throws Exception {
        CUser user = storedUser();
        initUser();
        CPrescription stale = rx("RX1", "1001");
        stale.OrigRxNumber = "RX1";
        stale.PatientName = "Ann Lee";
        // Built through the one-prescription constructor, the profile still needs an update, so
        // loadProfiles must look it up.
        CProfile ann = new CProfile(stale);
        user.Profiles.add(ann);

        loadProfiles(user);
        assertEquals(Arrays.asList(ann), user.Profiles);
        // The stale prescription object is expected to be replaced by the looked-up one, with the
        // patient name kept.
        assertTrue(ann.Prescriptions.get(0) != stale);
        assertEquals("Ann Lee", ann.Prescriptions.get(0).PatientName);

        // an up to date profile is not looked up again, even at an unknown pharmacy
        user.mHomePharmacy = pharmacy("7777");
        // The profile was cleared by the previous lookup, so even a home pharmacy that fails
        // lookups leaves it in place.
        loadProfiles(user);
        assertEquals(Arrays.asList(ann), user.Profiles);

        // After setPharmacy the profile is expected to be looked up again at 7777; that lookup
        // fails, so the profile is dropped.
        user.setPharmacy(pharmacy("7777"));
        loadProfiles(user);
        assertTrue(user.Profiles.isEmpty());
    }

    @Test
    public void changePharmacyTakesTheServersProfilesOrChangesNothing() throws Exception {
        CUser user = storedUser(rx("RX2", "1001"));
        initUser();

        // Moving to 1002 is expected to take the server's profiles: one claimed profile holding
        // RX4, with the home pharmacy number updated as well.
        changePharmacy(user, "1002");
        assertEquals(true, result[0]);
        assertEquals("1002", user.getPharmacy().PharmNo);
        assertEquals("1002", user.HomePharmacyNumber);
        assertEquals(1, user.Profiles.size());
        CPrescription rx4 = user.Profiles.get(0).Prescriptions.get(0);
        assertEquals("RX4", rx4.RxNumber);
        assertTrue(user.isPrescriptionClaimed(rx4));
        assertTrue(user.OtherPrescriptions.isEmpty());

        // The unknown pharmacy fails with the generic R10006 text and leaves both the pharmacy and
        // the profiles as they were.
        changePharmacy(user, "7777");
        assertEquals(app.getString(R.string.R10006), result[0]);
        assertEquals("1002", user.getPharmacy().PharmNo);
        assertEquals("RX4", user.Profiles.get(0).Prescriptions.get(0).RxNumber);
    }

    @Test
    public void removeProfileDropsAClaimedOneOnTheServerTooAndAnUnclaimedOneLocally() throws Exception {
        CUser user = annWithClaimAndOutside();
        List<CProfile> profiles = user.getProfiles();

        // Profiles holds only the claimed profile, while getProfiles also lists the two built from
        // outside prescriptions. Removing the claimed one empties Profiles at once, and the
        // server-side removal is awaited because it runs asynchronously.
        user.removeProfile(app, profiles.get(0));
        assertTrue(user.Profiles.isEmpty());
        await(() -> !server.claimedPatientIds("ann").contains(1));

        // The unclaimed profiles are removed locally, which also drains OtherPrescriptions.
        user.removeProfile(app, profiles.get(1));
        user.removeProfile(app, profiles.get(2));
        assertTrue(user.getProfiles().isEmpty());
        assertTrue(user.OtherPrescriptions.isEmpty());
    }

    @Test
    public void deleteAccountNeedsThePassword() throws Exception {
        CUser user = storedUser();
        initUser();

        // A wrong password must leave the stored user intact, which the reload from the file
        // checks.
        delete(user, "wrong");
        assertEquals(false, result[0]);
        assertEquals("The password is not correct", result[1]);
        AccountMgr.loadUser(app);
        assertEquals("ann", base.user.getUsername());

        // With the right password, the static user, the server's claims for ann, and the stored
        // file are all gone.
        delete(user, "secret");
        assertEquals(true, result[0]);
        assertNull(base.user);
        assertNull(server.claimedPatientIds("ann"));
        AccountMgr.loadUser(app);
        assertNull(base.user);
    }

    @Test
    public void removeHideAndShowPrescriptions() throws Exception {
        CUser user = annWithClaimAndOutside();
        CPrescription rx1 = user.getPrescriptionForNumber("RX1");
        CPrescription rx9 = user.getPrescriptionForNumber("RX9");

        // A fresh object with the same number and store is passed in, so the match goes by number
        // rather than identity. Hiding RX2, which is not in a claimed profile, is expected to
        // fail.
        assertTrue(user.hidePrescription(rx("RX1", "1001")));
        assertTrue(rx1.IsHidden);
        assertTrue(user.showPrescription(rx("RX1", "1001")));
        assertFalse(rx1.IsHidden);
        assertFalse(user.hidePrescription(rx("RX2", "1001")));

        // Removal hides RX9 and drops it from OtherPrescriptions; the profiles for RX1 and RX2
        // remain.
        user.removePrescription(rx9);
        assertTrue(rx9.IsHidden);
        assertNull(user.getPrescriptionForNumber("RX9"));
        assertFalse(user.OtherPrescriptions.contains(rx9));
        assertEquals(2, user.getProfiles().size());
    }

    @Test
    public void findsPrescriptionsAndProfiles() throws Exception {
        CUser user = annWithClaimAndOutside();
        CPrescription rx1 = user.getPrescriptionForNumber("RX1");
        CPrescription rx2 = user.getPrescriptionForNumber("RX2");

        assertEquals("Ann Lee", rx1.PatientName);
        // The unknown RX7 is skipped, and the order follows the requested numbers.
        assertEquals(Arrays.asList(rx2, rx1), user.getPrescriptionsForNumbers(Arrays.asList("RX2", "RX7", "RX1")));
        // The match needs both the name and a matching code; "0000" gives null.
        assertSame(user.Profiles.get(0), user.getProfileForPatientInfo("Ann Lee", "1234"));
        assertNull(user.getProfileForPatientInfo("Ann Lee", "0000"));

        // The reduced profile keeps only the prescriptions asked for.
        List<CProfile> reduced = user.getReducedProfilesForPrescriptions(Arrays.asList(rx1));
        assertEquals(1, reduced.size());
        assertEquals(Arrays.asList(rx1), reduced.get(0).Prescriptions);

        assertTrue(user.isPrescriptionClaimed(rx1));
        assertFalse(user.isPrescriptionClaimed(rx2));
        CPrescription other = rx("RX5", "1001");
        other.PatientName = "Bob Stone";
        // Expected true for a patient name the user already holds (Bob Stone) and false for an
        // unknown one (Cy Park).
        assertTrue(user.rxListIncludesPatFrom(other));
        other.PatientName = "Cy Park";
        assertFalse(user.rxListIncludesPatFrom(other));
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        CUser user = storedUser();
        initUser();
        user.setSecurityCode(2, "7788");
        user.setSecurityCode(9, "0000");
        UserSchedules schedules = new UserSchedules();
        schedules.ReminderTimes.put("RX1", "08:00");
        user.setSchedulesInfo(schedules);
        // Example of the expected normalization: "(555) 123-4567" is read back as "5551234567",
        // and "555.987.6543" as "5559876543".
        user.setCallbackPhone("(555) 123-4567");
        user.setTransferPharmacyPhone("555.987.6543");
        user.setTransferPharmacyName("Main St");
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setEmail("ann@example.com");
        user.setLast4Digits("1234");
        user.setPharmacy(pharmacy("1002"));
        // Runs the main looper so that any save posted there has finished before the file is read
        // back.
        ShadowLooper.idleMainLooper();

        // Reading the file back shows that the values were written to disk, not just held in
        // memory.
        AccountMgr.loadUser(app);
        CUser saved = base.user;
        // The code set with type 2 is expected back under type 4, and type 9 is expected to read
        // back empty.
        assertEquals("7788", saved.getSecurityCode(4));
        assertEquals("", saved.getSecurityCode(9));
        assertEquals("08:00", saved.getSchedulesInfo().ReminderTimes.get("RX1"));
        assertEquals("5551234567", saved.getCallbackPhone());
        assertEquals("5559876543", saved.getTransferPharmacyPhone());
        assertEquals("Main St", saved.getTransferPharmacyName());
        assertEquals("Ann", saved.getFirstName());
        assertEquals("Lee", saved.getLastName());
        assertEquals("ann@example.com", saved.getEmail());
        assertEquals("1234", saved.getSecurityCode(0));
        assertEquals("1002", saved.HomePharmacyNumber);
    }
}
