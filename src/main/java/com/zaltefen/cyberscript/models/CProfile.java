/*
 * Serializable pairing of one CPatient with the prescriptions held for that patient. Equality and
 * hash follow the patient, and therefore the patient's name. The claimed flag is transient and
 * must be set again after deserialization. mNeedsUpdate decides whether lookupProfile contacts the
 * server; only a successful lookup clears it.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.services.RxLookupSvc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A patient with the prescriptions the user holds for them. Profiles are equal by patient.
 */
public class CProfile implements Serializable {

    public interface LookupProfileCallback {
        void onProfileLookup(boolean success, String error);
    }

    public CPatient Patient;
    public List<CPrescription> Prescriptions;

    /**
     * Not serialized; CUser.init sets it again for the profiles in Profiles.
     */
    private transient boolean mIsClaimed;
    /** New profiles need a lookup; one read from the server's JSON comes current (false). */
    private boolean mNeedsUpdate = true;

    /**
     * Builds a one-prescription profile whose patient knows only the name taken from rx. rx itself
     * is stored, so the object is shared with the caller.
     */
    public CProfile(CPrescription rx) {
        Patient = new CPatient();
        Patient.Name = rx.PatientName;
        Prescriptions = new ArrayList<>();
        Prescriptions.add(rx);
    }

    /**
     * Keeps the given list as it is, so later changes to Prescriptions also show in the caller's
     * list.
     */
    public CProfile(CPatient patient, List<CPrescription> prescriptions) {
        Patient = patient;
        Prescriptions = prescriptions;
    }

    public void setClaimed(boolean claimed) {
        mIsClaimed = claimed;
    }

    public boolean isClaimed() {
        return mIsClaimed;
    }

    public void needsUpdate(boolean needsUpdate) {
        mNeedsUpdate = needsUpdate;
    }

    /**
     * Looks up this profile's prescriptions again at the given pharmacy when it needs an update.
     * The looked-up prescriptions replace the stored ones through the user.
     */
    public void lookupProfile(String pharmNo, Context context, final LookupProfileCallback callback) {
        // A profile that is up to date reports success at once, with no network call, whatever
        // pharmacy is passed.
        if (!mNeedsUpdate) {
            callback.onProfileLookup(true, null);
            return;
        }
        CsPharmacy pharm = new CsPharmacy();
        pharm.PharmNo = pharmNo;
        // base.user must be set at this point, because its username goes into the lookup.
        new RxLookupSvc(context).lookupRxRefillsForUser(pharm, Prescriptions, base.user.getUsername(), new RxLookupSvc.RxRefillLookupCallback() {
            @Override
            public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingMgr) {
                // Only a successful lookup clears the flag, so a failed one is tried again on the
                // next call.
                mNeedsUpdate = false;
                callback.onProfileLookup(true, null);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onProfileLookup(false, errorMessage);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        // Compares through CPatient.equals, so two profiles for the same patient name are equal
        // even when their prescriptions differ.
        return o instanceof CProfile && Objects.equals(Patient, ((CProfile) o).Patient);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(Patient);
    }
}
