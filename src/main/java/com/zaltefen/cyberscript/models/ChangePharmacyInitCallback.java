/*
 * Finishes a home pharmacy change once the outside prescriptions are looked up again, using the
 * handler's user, new pharmacy and caller callback together with the server's response.
 */
package com.zaltefen.cyberscript.models;

import com.zaltefen.cyberscript.networking.JsonTransaction;

public class ChangePharmacyInitCallback implements CUser.InitStepCallback {
    public final ChangePharmacyResponseHandler handler;
    public final JsonTransaction.ChangeUserPharmacyResponse response;

    public ChangePharmacyInitCallback(ChangePharmacyResponseHandler handler, JsonTransaction.ChangeUserPharmacyResponse response) {
        this.handler = handler;
        this.response = response;
    }

    @Override
    public void onSuccess() {
        // Only reached after the prescription lookup succeeds, so a failed lookup leaves the old
        // pharmacy in place.
        handler.user.mHomePharmacy = handler.pharmacy;
        handler.user.HomePharmacyNumber = handler.pharmacy.PharmNo;

        //Set the profiles and their prescriptions. Profiles needs to be updated, and they are claimed.
        for (CProfile profile : response.Profiles) {
            profile.needsUpdate(true);
            profile.setClaimed(true);
        }
        // Replaces the claimed list outright, after each incoming profile is flagged for update
        // and marked claimed.
        handler.user.Profiles = response.Profiles;

        handler.callback.onSuccess();
    }

    @Override
    public void onError(String error) {
        handler.callback.onError(error);
    }
}
