/*
 * Plain data classes that Gson serializes, each request paired with its response. Field names are
 * the JSON property names, so they must match the server's casing exactly. Responses carry
 * IsSuccess and mostly an Error text. The profile responses embed CProfile and CPrescription
 * objects that Gson fills directly from the JSON.
 */
package com.zaltefen.cyberscript.networking;

import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;

import java.util.List;

/**
 * Requests and responses of the JSON endpoints; each request goes to json/ plus its class name.
 */
public class JsonTransaction {

    public static class AddProfileRequest {
        public String Username;
        public String PrescriptionNumber;
        public String PharmacyNumber;
    }

    /**
     * Profile is built by Gson from the JSON, not through a CProfile constructor, so only the
     * fields the server sends are set.
     */
    public static class AddProfileResponse {
        public boolean IsSuccess;
        public String Error;
        public CProfile Profile;
    }

    public static class ChangeUserPharmacyRequest {
        public String Username;
        public String NewPharmacyNumber;
    }

    public static class ChangeUserPharmacyResponse {
        public boolean IsSuccess;
        public String Error;
        public List<CProfile> Profiles;
        public List<CPrescription> OtherPrescriptions;
    }

    public static class RemoveProfileRequest {
        public String Username;
        /**
         * Names the patient by the server's numeric Id, not by name.
         */
        public int PatientId;
    }

    public static class RemoveProfileResponse {
        public boolean IsSuccess;
    }

    public static class DeleteAccountRequest {
        public String Username;
        public String Password;
    }

    public static class DeleteAccountResponse {
        public boolean IsSuccess;
        public String Error;
    }

    public static class RegisterDeviceRequest {
        public String DeviceId;
    }

    public static class RegisterDeviceResponse {
        public boolean IsSuccess;
        public String DeviceId;
    }
}
