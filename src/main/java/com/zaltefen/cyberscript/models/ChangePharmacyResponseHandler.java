/*
 * Handles the server's reply to a pharmacy change request for a user. A transport error or an
 * unsuccessful result sends one fixed error message to the caller. On success it reloads the
 * outside prescriptions the server returned, and a ChangePharmacyInitCallback built from this
 * handler and the response applies the change.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;

public class ChangePharmacyResponseHandler implements JsonRequestMgr.JsonResponseCallback<JsonTransaction.ChangeUserPharmacyResponse> {
    public final CUser user;
    public final CUser.ChangePharmacyCallback callback;
    public final Context context;
    public final CsPharmacy pharmacy;

    public ChangePharmacyResponseHandler(CUser user, CUser.ChangePharmacyCallback callback, Context context, CsPharmacy pharmacy) {
        this.user = user;
        this.callback = callback;
        this.context = context;
        this.pharmacy = pharmacy;
    }

    @Override
    public void handleJsonResponse(JsonTransaction.ChangeUserPharmacyResponse result, String error) {
        // The error is checked first, so the result is only read when no transport error came
        // back.
        if(error != null || !result.IsSuccess)
            callback.onError(base.MsgOvr.getString(context, R.string.R10006));
        else {
            user.initOutsidePrescriptions(result.OtherPrescriptions, context, new ChangePharmacyInitCallback(this, result));
        }
    }
}
