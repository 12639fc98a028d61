/*
 * Sends a registration id to the server's RegisterDeviceRequest endpoint through JsonRequestMgr.
 * The callback then receives, on the main thread, the device id the server answered.
 */
package com.zaltefen.cyberscript;

import android.content.Context;

import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;

/**
 * Registers this device with the server, which answers the device id to use
 */
public class GcmRegistration {
    public interface GcmRegistrationCallback {
        void onRegistration(String deviceId, String error);
    }

    /**
     * An empty registrationId asks the server for a new id.
     */
    public static void registerDevice(String registrationId, Context context, final GcmRegistrationCallback callback) {
        JsonTransaction.RegisterDeviceRequest req = new JsonTransaction.RegisterDeviceRequest();
        req.DeviceId = registrationId;
        new JsonRequestMgr(context).jsonRequest(req, JsonTransaction.RegisterDeviceResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.RegisterDeviceResponse>() {
            @Override
            public void handleJsonResponse(JsonTransaction.RegisterDeviceResponse result, String error) {
                // Only a response without a transport error and with IsSuccess set hands on its
                // DeviceId. Every other case reports a null id together with the transport error,
                // which is null when the server itself answered IsSuccess false.
                if (error == null && result.IsSuccess) {
                    callback.onRegistration(result.DeviceId, null);
                } else {
                    callback.onRegistration(null, error);
                }
            }
        });
    }
}
