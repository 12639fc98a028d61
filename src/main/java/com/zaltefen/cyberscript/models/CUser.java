package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.GcmRegistration;
import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.UserSchedules;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.zaltefen.cyberscript.services.PharmacyLookupSvc;
import com.zaltefen.cyberscript.services.RxLookupSvc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains all user information and settings for an account holder
 */
public class CUser implements Serializable {

    /**
     * Kept fixed so CUser objects stored by an earlier build still deserialize; the transient
     * fields below come back null or false until init runs.
     */
    public static final long serialVersionUID = -6247444404841925079L;

    public interface DeleteUserCallback {
        void onDelete(boolean success, String error);
    }

    public interface ProfileClaimCallback {
        void onProfileClaim(boolean success, String error, CProfile prof);
    }

    public interface LoadProfilesCallback {
        void onLoad(List<CProfile> profiles, String error);
    }

    public interface ChangePharmacyCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface InitUserCallback {
        void onInit(boolean success, String error);
    }

    public interface InitStepCallback {
        void onSuccess();

        void onError(String error);
    }

    public String FirstName;
    public String LastName;
    public String Username;
    public String Email;

    public HashMap<String, String> UserParams = new HashMap<>();

    public String HomePharmacyNumber;
    /**
     * Not serialized; only HomePharmacyNumber persists, and init or setPharmacy fills this in
     * again.
     */
    public transient CsPharmacy mHomePharmacy;

    public transient boolean mIsInitialized = false;

    public Date UpdateTime;

    public List<CPrescription> OtherPrescriptions;
    public List<CProfile> Profiles;

    /**
     * Not serialized, so it is null after deserialization until init replaces it with an empty
     * list; most methods below iterate it without a null check.
     */
    public transient List<CProfile> mUnclaimedProfiles;

    /**
     * Attempts to claim this profile with the server. Hands out caller's callbacks if valid
     * @param profileNo prescription number used to find the profile
     * @param practiceID unique ID for the practice in which this profile exists
     * @param userCallback callback to run upon success or fail
     */
    public void claimProfile(Context context, String profileNo, String practiceID, ProfileClaimCallback userCallback) {
        JsonTransaction.AddProfileRequest req = new JsonTransaction.AddProfileRequest();
        req.Username = this.Username;
        req.PrescriptionNumber = profileNo;
        req.PharmacyNumber = practiceID;
        new JsonRequestMgr(context).jsonRequest(req, JsonTransaction.AddProfileResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.AddProfileResponse>() {
            @Override
            public void handleJsonResponse(JsonTransaction.AddProfileResponse result, String error) {
                // Checked in this order: a transport error, then a server rejection or a missing
                // profile (mapped to a message for profileNo), then a profile already held
                // locally.
                if(error != null) {
                    userCallback.onProfileClaim(false, error, null);
                } else if(!result.IsSuccess || result.Profile == null) {
                    String errorStr = ErrorMappings.errorMessageForAddProfile(result.Error, profileNo, context);
                    userCallback.onProfileClaim(false, errorStr, null);
                } else if(!addProfile(result.Profile)) {
                    userCallback.onProfileClaim(false, result.Profile.Patient.Name + " " + base.MsgOvr.getString(context, R.string.AlreadyPresent), null);
                } else {
                    userCallback.onProfileClaim(true, null, result.Profile);
                }
            }
        });
    }

    /**
     * Returns false without changes when an equal profile is already claimed. Otherwise it claims
     * the profile and drops the first unclaimed profile with the same patient, together with that
     * profile's prescriptions from OtherPrescriptions.
     */
    public boolean addProfile(CProfile prof) {
        if(Profiles.contains(prof)) {
            return false;
        } else {
            prof.setClaimed(true);
            Profiles.add(prof);
            CProfile toRemove = null;
            for(CProfile profile : mUnclaimedProfiles) {
                // Skips the catch-all unclaimed profile whose patient is null.
                if(profile.Patient != null && profile.Patient.equals(prof.Patient)) {
                    toRemove = profile;
                    break;
                }
            }
            if(toRemove != null) {
                mUnclaimedProfiles.remove(toRemove);
                OtherPrescriptions.removeAll(toRemove.Prescriptions);
            }
            AccountMgr.notifyUserChanged();
            return true;
        }
    }

    /**
     * Notifies server of a pharmacy change for this user
     * @param pharm new pharmacy to change to
     * @param userCallback callback to hand out result
     */
    public void changePharmacy(Context context, CsPharmacy pharm, ChangePharmacyCallback userCallback) {
        JsonTransaction.ChangeUserPharmacyRequest req = new JsonTransaction.ChangeUserPharmacyRequest();
        req.Username = base.user.getUsername();
        req.NewPharmacyNumber = pharm.PharmNo;

        // Local pharmacy and profiles stay unchanged until the server accepts the change and the
        // outside prescriptions are looked up again.
        new JsonRequestMgr(context).jsonRequest(req, JsonTransaction.ChangeUserPharmacyResponse.class, new ChangePharmacyResponseHandler(this, userCallback, context, pharm));
    }

    /**
     * Requests that the user be deleted from the server.
     * @param password password of the account
     * @param context context to register the call under
     * @param userCallback callback to run upon success or fail
     */
    public void delete(Context context, String password, DeleteUserCallback userCallback) {
        AccountMgr.deleteAccount(this.Username, password, context, userCallback);
    }

    public String getCallbackPhone() {
        return getUserParam("CallbackPhone");
    }

    public String getDeviceId() {
        return getUserParam("AndroidDeviceId");
    }

    public String getEmail() {
        return Email;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLanguageCode() {
        return getUserParam("LanguageId");
    }

    /**
     * Retrieves persistent user's last 4 digits
     * @return the previously set last 4 digits
     */
    public String getLast4Digits() {
        return getUserParam("Last4Digits");
    }

    public String getLastName() {
        return LastName;
    }

    /**
     * Retrieves this user's home pharmacy
     * @return user's pharmacy
     */
    public CsPharmacy getPharmacy() {
        return mHomePharmacy;
    }

    /** utility function to resolve a prescription based on it's number */
    public CPrescription getPrescriptionForNumber(String rxNumber) {
        // Returns the first match when several profiles hold the same RxNumber; claimed profiles
        // are searched first.
        if (rxNumber == null) return null;
        List<String> rxNums = new ArrayList<>();
        rxNums.add(rxNumber);
        List<CPrescription> prescrips = getPrescriptionsForNumbers(rxNums);
        if (prescrips.isEmpty()) return null;

        return prescrips.get(0);
    }

    /**
     * utility helper to get all precriptions for a user in one list
     */
    public List<CPrescription> getPrescriptionList(){
        // Claimed profiles come first, then unclaimed ones, and this order decides which match
        // callers see first.
        List<CPrescription> l = new ArrayList<>();
        for(CProfile prof : Profiles){
            l.addAll(prof.Prescriptions);
        }
        for(CProfile prof : mUnclaimedProfiles){
            l.addAll(prof.Prescriptions);
        }
        return l;
    }

    /** helper function that resolves prescription numbers to CPrescriptions
     */
    public List<CPrescription> getPrescriptionsForNumbers(List<String> rxnums){
        // Results follow the order of rxnums; a number present in several profiles adds every
        // match.
        List<CPrescription> candidate = new ArrayList<>();
        for(String num: rxnums){
            List<CPrescription> l = getPrescriptionList();
            for (CPrescription rx:l) {
                if(num.equals(rx.RxNumber)){
                    candidate.add(rx);
                }
            }
        }
        return candidate;
    }

    /**
     * Finds the profile whose patient has the given name and phone
     */
    public CProfile getProfileForPatientInfo(String name, String last4digits) {
        // Claimed profiles are assumed to have a patient; only unclaimed ones can have a null
        // patient. The second argument is compared with Patient.Phone as given.
        if (name == null || last4digits == null) return null;
        for (CProfile p : Profiles) {
            if (p.Patient.Name.equals(name) && p.Patient.Phone.equals(last4digits))
                return p;
        }
        for (CProfile p : mUnclaimedProfiles) {
            if (p.Patient == null) continue;
            if (p.Patient.Name.equals(name) && p.Patient.Phone.equals(last4digits))
                return p;
        }
        return null;
    }

    /**
     * Returns a new list, so adding to or removing from it leaves the user's lists unchanged.
     */
    public List<CProfile> getProfiles() {
        List<CProfile> result = new ArrayList<>();
        result.addAll(Profiles);
        result.addAll(mUnclaimedProfiles);
        return result;
    }

    public List<CProfile> getReducedProfilesForPrescriptions(List<CPrescription> rxList) {
        List<CProfile> result = new ArrayList<>();

        // Profiles sharing a patient merge into one entry; the null patient of the catch-all
        // unclaimed profile is a valid HashMap key. Result order follows HashMap iteration, not
        // profile order.
        Map<CPatient, List<CPrescription>> profs = new HashMap<>();
        for (CProfile p : getProfiles()) {
            if (!profs.containsKey(p.Patient)) profs.put(p.Patient, new ArrayList<CPrescription>());
            for (CPrescription rx : rxList) {
                if (p.Prescriptions.contains(rx)) {
                    profs.get(p.Patient).add(rx);
                }
            }
        }

        for (Map.Entry<CPatient, List<CPrescription>> entry : profs.entrySet()) {
            // Patients with none of the given prescriptions are left out.
            if (!entry.getValue().isEmpty()) {
                result.add(new CProfile(entry.getKey(), entry.getValue()));
            }
        }

        return result;
    }

    /**
     * gets the schedules info stored as json in the user params
     */
    public UserSchedules getSchedulesInfo(){
        // Returns null when nothing is stored. Each call parses a new object, so changes only
        // persist through setSchedulesInfo.
        String json = UserParams.get("SchedulesInfo");
        if(json == null) return null;
        return GsonSerializer.fromJson(json, UserSchedules.class);
    }

    /**
     * idx must not be null because the switch unboxes it. Indexes 2 and 4 share one stored answer,
     * and any other index yields an empty string.
     */
    public String getSecurityCode(Integer idx) {
        String code = "";

        switch (idx) {
            case 5:
                code = getUserParam("YYYYMMDD");
                break;
            case 2: //fall through
            case 4:
                code = getUserParam("MRNPIN");
                break;
            case 3:
                code = getUserParam("MMDD");
                break;
            case 1:
                code = getUserParam("MMYY");
                break;
            case 0:
                code = getUserParam("Last4Digits");
                break;
        }

        return code;
    }

    public String getTransferPharmacyName() {
        return getUserParam("TransferPharmacyName");
    }

    public String getTransferPharmacyPhone() {
        return getUserParam("TransferPharmacyPhone");
    }

    /**
     * Never returns null; a missing key gives "", so callers can call string methods directly.
     */
    public String getUserParam(String key) {
        String val = UserParams.get(key);
        if (val == null) val = "";
        return val;
    }

    public String getUsername() {
        return Username;
    }

    public boolean hidePrescription(CPrescription prescription) {
        return setPrescriptionHidden(prescription, true);
    }

    /**
     * Initializes the user account object with properly initialized sub-objects, then
     * registers the device, looks up the home pharmacy and looks up the outside prescriptions.
     * The callback reports success once all three steps succeeded, or an error when one fails.
     * @param context context of the request to run under
     * @param callback bool return for whether action was completed correctly
     */
    public void init(final Context context, final InitUserCallback callback) {
        // Missing collections are created here, so a user read from storage without them can still
        // be used.
        if(Username == null) Username = base.MsgOvr.getString(context, R.string.DefaultUserName);
        if(UserParams == null) UserParams = new HashMap<>();
        if(OtherPrescriptions == null) OtherPrescriptions = new ArrayList<>();
        if(Profiles == null) Profiles = new ArrayList<>();

        String languageCode = context.getResources().getConfiguration().locale.getLanguage();
        // Spanish is sent as "sp" rather than the locale code "es"; every other language code
        // passes through unchanged.
        if (languageCode.equals("es")) languageCode = "sp";
        setUserParam("LanguageId", languageCode);

        // Profiles held in Profiles are the claimed ones, so the claimed flag is restored after
        // deserialization.
        for(CProfile prof : Profiles) {
            prof.setClaimed(true);
        }

        mUnclaimedProfiles = new ArrayList<>();

        // The stored id has an "ANDROID" prefix from setDeviceId, so it is removed first:
        // "ANDROIDabc" becomes "abc".
        String registrationId = getDeviceId();
        if (registrationId.startsWith("ANDROID"))
            registrationId = registrationId.replaceFirst("ANDROID", "");

        // Must equal the number of steps started below. mIsInitialized and the success callback
        // follow only when all three report success.
        final AtomicInteger pending = new AtomicInteger(3);
        final InitStepCallback stepCallback = new InitStepCallback() {
            @Override
            public void onSuccess() {
                synchronized (pending) {
                    //if this was the last request, then our account is now initialized.
                    if (pending.decrementAndGet() == 0) {
                        //success, all tasks completed!
                        AccountMgr.notifyUserChanged();

                        mIsInitialized = true;
                        callback.onInit(true, null);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Reported once, for the first step that fails; the counter is spent, so neither a
                // later failure nor a later success reports again and the user stays uninitialized.
                if (pending.getAndSet(-1) > 0) callback.onInit(false, error);
            }
        };

        initGCMRegistration(registrationId, context, stepCallback);
        initHomePharmacy(HomePharmacyNumber, context, stepCallback);
        initOutsidePrescriptions(OtherPrescriptions, context, stepCallback);
    }

    /**
     * This function will initialize the GCM registration ID for this user.
     */
    public final void initGCMRegistration(String registrationId, Context context, final InitStepCallback stepCallback) {
        GcmRegistration.registerDevice(registrationId, context, new GcmRegistration.GcmRegistrationCallback() {
            @Override
            public void onRegistration(String deviceId, String error) {
                // A registration without a device id still counts as a finished step, so init does
                // not fail on it.
                if (deviceId != null) {
                    setDeviceId(deviceId);
                    stepCallback.onSuccess();
                } else {
                    stepCallback.onSuccess();
                }
            }
        });
    }

    /**
     * This function will initialize the Home Pharamcy.
     */
    public final void initHomePharmacy(String pharmNo, Context context, final InitStepCallback stepCallback) {
        new PharmacyLookupSvc(context).lookup(HomePharmacyNumber, new PharmacyLookupSvc.PharmacyLookupCallback() {
            @Override
            public void onError(String error) {
                // An empty pharmacy object is stored on failure, so getPharmacy does not return
                // null after an attempted lookup.
                mHomePharmacy = new CsPharmacy();  //Set it as an empty object
                stepCallback.onError(error);
            }

            @Override
            public void onSuccess(CsPharmacy pharm) {
                mHomePharmacy = pharm;
                stepCallback.onSuccess();
            }
        });
    }

    /**
     * This function will initialize the list of outside prescriptions. It looks up the
     * prescriptions and builds the unclaimed profiles list, grouped by patient name.
     */
    public final void initOutsidePrescriptions(List<CPrescription> outsiderx, Context context, final InitStepCallback stepCallback) {
        new RxLookupSvc(context).lookupRxsForUser(outsiderx, Username, new RxLookupSvc.RxLookupCallback() {
            @Override
            public void onSuccess(List<CPrescription> prescriptions) {
                // The looked-up list replaces the passed one, and unclaimed profiles are rebuilt
                // from scratch.
                OtherPrescriptions = prescriptions;

                //Generate profiles from these prescriptions
                List<CPrescription> unclaimed = new ArrayList<>();
                HashMap<String, CProfile> profMap = new HashMap<>();
                for (CPrescription rx : prescriptions) {
                    // Prescriptions whose lookup failed have no trusted patient, so they are
                    // collected into one patient-less profile instead.
                    if (!rx.isLookupSuccess()) {
                        unclaimed.add(rx);
                    } else if (profMap.containsKey(rx.PatientName)) {
                        profMap.get(rx.PatientName).Prescriptions.add(rx);
                    } else {
                        CProfile prof = new CProfile(rx);
                        // Built from freshly looked-up data, so it is marked current.
                        prof.needsUpdate(false);
                        profMap.put(rx.PatientName, prof);
                    }
                }
                mUnclaimedProfiles = new ArrayList<>(profMap.values());

                //If unknown prescriptions exist, tack it on, as a last profile, the empty patient
                if (unclaimed.size() != 0) {
                    mUnclaimedProfiles.add(new CProfile(null, unclaimed));
                }

                stepCallback.onSuccess();
            }

            @Override
            public void onError(String error) {
                stepCallback.onError(error);
            }
        });
    }

    /**
     * Initializes the sub-objects pharmacy and prescriptions, overriding any previous values
     *
     * @param pharmacy recently looked up new pharmacy to add to the user
     */
    public void initRegistration(CsPharmacy pharmacy, Context context, final InitUserCallback callback) {
        // init runs the home pharmacy lookup again and replaces mHomePharmacy with its result, or
        // with an empty object on error.
        mHomePharmacy = pharmacy;
        HomePharmacyNumber = pharmacy.PharmNo;

        this.init(context, callback);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean isPrescriptionClaimed(CPrescription prescription) {
        // The first profile holding the prescription decides; claimed profiles are checked before
        // unclaimed ones.
        for (CProfile profile : getProfiles()) {
            if (profile.Prescriptions.contains(prescription)) {
                return profile.isClaimed();
            }
        }

        return false;
    }

    /**
     * Chained calling of profile loading
     * @param profIndex current index of the profiles list to start with
     */
    public final void loadProfileChained(final Context context, final List <CProfile> profiles, final int profIndex, final LoadProfilesCallback callback) {
        // Loads one profile at a time and starts the next only from the previous callback.
        // getPharmacy must be set, so the user has to be initialized.
        final CProfile profile = profiles.get(profIndex);
        profile.lookupProfile(getPharmacy().PharmNo, context, new CProfile.LookupProfileCallback() {
            @Override
            public void onProfileLookup(boolean success, String error) {
                // A failed lookup removes the profile from Profiles, but the list handed to the
                // callback is the one passed in and still contains it.
                if (!success) {
                    //Remove the profile from the user
                    Profiles.remove(profile);
                }

                if (profIndex + 1 < profiles.size()) {
                    loadProfileChained(context, profiles, profIndex + 1, callback);
                } else {
                    callback.onLoad(profiles, null);
                }
            }
        });
    }

    public void loadProfiles(Context context, LoadProfilesCallback callback) {
        loadProfilesChained(context, getProfiles(), callback);
    }

    public final void loadProfilesChained(final Context context, final List <CProfile> profiles, final LoadProfilesCallback callback) {
        // An empty list is reported at once with no lookups.
        if (profiles.size() > 0) {
            loadProfileChained(context, profiles, 0, callback);
        } else {
            callback.onLoad(profiles, null);
        }
    }

    public void removePrescription(CPrescription prescription) {
        // Removes the prescription only from unclaimed profiles and OtherPrescriptions; an
        // unclaimed profile left empty is dropped. Saved at once instead of only notifying.
        prescription.IsHidden = true;

        CProfile parentProfile = null;
        for(CProfile profile : mUnclaimedProfiles) {
            if(profile.Prescriptions.contains(prescription)) {
                profile.Prescriptions.remove(prescription);
                parentProfile = profile;
                break;
            }
        }

        if(parentProfile != null && parentProfile.Prescriptions.isEmpty()) {
            mUnclaimedProfiles.remove(parentProfile);
        }

        OtherPrescriptions.remove(prescription);

        AccountMgr.updateUserImmediately();
    }

    /**
     * A claimed profile is also removed on the server by patient id. An unclaimed one is removed
     * only locally, along with its prescriptions in OtherPrescriptions.
     */
    public void removeProfile(Context context, CProfile prof) {
        if (Profiles.contains(prof)) {
            Profiles.remove(prof);
            removeProfileServer(context, prof.Patient.Id);
        }
        if (mUnclaimedProfiles.contains(prof)) {
            mUnclaimedProfiles.remove(prof);
            for (CPrescription rx : prof.Prescriptions){
                OtherPrescriptions.remove(rx);
            }
        }

    }

    public final void removeProfileServer(Context context, int patientId) {
        JsonTransaction.RemoveProfileRequest req = new JsonTransaction.RemoveProfileRequest();
        req.Username = Username;
        req.PatientId =  patientId;
        new JsonRequestMgr(context).jsonRequest(req, JsonTransaction.RemoveProfileResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.RemoveProfileResponse>() {
            @Override
            public void handleJsonResponse(JsonTransaction.RemoveProfileResponse result, String error) {
            }
        });
    }

    /** helper function returns true if any of the precriptions contained by 'this'
     * have a patient name equal to the patient name given in prescription
     */
    public boolean rxListIncludesPatFrom(CPrescription rx){
        for(CPrescription thisRx : OtherPrescriptions){
            // Objects.equals lets a null patient name match another null name.
            if(Objects.equals(thisRx.PatientName, rx.PatientName)){
                return true;
            }
        }

        for (CProfile prof : Profiles) {
            for (CPrescription thisRx : prof.Prescriptions) {
                if (Objects.equals(thisRx.PatientName, rx.PatientName)) {
                    return true;
                }
            }
        }

        for (CProfile prof : mUnclaimedProfiles) {
            for (CPrescription thisRx : prof.Prescriptions) {
                if (Objects.equals(thisRx.PatientName, rx.PatientName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setCallbackPhone(String number) {
        setUserParam("CallbackPhone", stripNonDigits(number));
        AccountMgr.notifyUserChanged();
    }

    public void setDeviceId(String deviceId) {
        // The prefix is stripped again in init before the id is registered.
        setUserParam("AndroidDeviceId", "ANDROID" + deviceId);
        AccountMgr.notifyUserChanged();
    }
    public void setEmail(String email) {
        Email = email;
        AccountMgr.notifyUserChanged();
    }

    public void setFirstName(String name) {
        FirstName = name;
        AccountMgr.notifyUserChanged();
    }

    /**
     * Sets persistent user's last 4 digits
     * @param last4 last 4 digits
     */
    public void setLast4Digits(String last4) {
        setUserParam("Last4Digits", last4);
        AccountMgr.notifyUserChanged();
    }

    public void setLastName(String name) {
        LastName = name;
        AccountMgr.notifyUserChanged();
    }

    /**
     * Sets this user's home pharmacy and marks all profiles as needing an update
     * @param pharmacy user's pharmacy
     */
    public void setPharmacy(CsPharmacy pharmacy) {
        mHomePharmacy = pharmacy;
        HomePharmacyNumber = pharmacy.PharmNo;

        // Every profile, claimed or not, is flagged for another lookup under the new pharmacy.
        for (CProfile profile : Profiles) {
            profile.needsUpdate(true);
        }
        for(CProfile profile : mUnclaimedProfiles) {
            profile.needsUpdate(true);
        }

        AccountMgr.notifyUserChanged();
    }

    /**
     * Searches claimed profiles only and changes the first prescription with the same RxNumber;
     * returns false if it is found only elsewhere. Each RxNumber there must be non-null.
     */
    public final boolean setPrescriptionHidden(CPrescription prescription, boolean hidden) {
        for (CProfile profile : Profiles) {
            for (CPrescription rx : profile.Prescriptions) {
                if (rx.RxNumber.equals(prescription.RxNumber)) {
                    rx.IsHidden = hidden;
                    AccountMgr.updateUserImmediately();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * stores the schedules info as json in the user params
     */
    public void setSchedulesInfo(UserSchedules scheduleInfo){
        String val = GsonSerializer.toJson(scheduleInfo);
        setUserParam("SchedulesInfo", val);
        AccountMgr.notifyUserChanged();
    }

    /**
     * Sets a persistent security code for the security question at the given index
     * @param idx index of the security question
     * @param securityCode security code answer
     */
    public void setSecurityCode(Integer idx, String securityCode) {
        String pref = "";

        switch (idx) {
            case 5:
                pref = "YYYYMMDD";
                break;
            case 2:
                pref = "MRNPIN";
                break;
            case 4:
                pref = "MRNPIN";
                break;
            case 3:
                pref = "MMDD";
                break;
            case 1:
                pref = "MMYY";
                break;
            case 0:
                pref = "Last4Digits";
                break;
        }

        // An index without a mapping leaves params unchanged and sends no notification.
        if (pref != "") {
            setUserParam(pref, securityCode);
            AccountMgr.notifyUserChanged();
        }
    }

    public void setTransferPharmacyName(String name) {
        setUserParam("TransferPharmacyName", name);
        AccountMgr.notifyUserChanged();
    }

    public void setTransferPharmacyPhone(String phone) {
        setUserParam("TransferPharmacyPhone", stripNonDigits(phone));
        AccountMgr.notifyUserChanged();
    }

    public void setUserParam(String key, String value) {
        // A null value is ignored, so a param cannot be cleared through here; setters still send
        // their change notification.
        if(value == null) return;
        UserParams.put(key, value);
    }

    public void setUsername(String name) {
        Username = name;
    }

    public boolean showPrescription(CPrescription prescription) {
        return setPrescriptionHidden(prescription, false);
    }

    public final String stripNonDigits(String phone) {
        // Keeps ASCII digits only: "(01) 23-45" becomes "012345". A null phone throws.
        return phone.replaceAll("[^0-9]", "");
    }

    /**
     * Finds a matching prescription and replaces it with the new prescription.
     * @param prescription prescription whose information should be updated
     */
    public void updatePrescription(CPrescription prescription) {
        // Only a successfully looked-up prescription replaces stored copies, in every list that
        // holds one.
        if(prescription.isLookupSuccess()) {
            updatePrescriptionInList(prescription, OtherPrescriptions);
            for(CProfile prof : mUnclaimedProfiles) {
                updatePrescriptionInList(prescription, prof.Prescriptions);
            }
            for(CProfile prof : Profiles) {
                updatePrescriptionInList(prescription, prof.Prescriptions);
            }
        }
    }

    public final void updatePrescriptionInList(CPrescription prescription, List<CPrescription> list) {
        int index = -1;
        for (int i = 0, iSize = list.size(); i < iSize; ++i) {
            CPrescription rx = list.get(i);
            // Matched by OrigRxNumber; only the first match is replaced, at the same position:
            // with [a, b, c] and b matching, the result is [a, new, c].
            if (prescription.OrigRxNumber.equals(rx.OrigRxNumber)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            list.remove(index);
            list.add(index, prescription);
        }
    }
}
