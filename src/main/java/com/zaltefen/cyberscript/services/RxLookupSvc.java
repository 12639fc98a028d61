/*
 * Looks up one or more prescriptions on the pharmacy server, either for a status check or for a
 * refill, and returns the parsed prescriptions, pharmacy and billing data through callbacks. Every
 * public entry point wraps its input in a list and ends in performLookup. performLookup validates
 * the input, turns each prescription into an RxRequestItem, keeps client-side fields in maps keyed
 * by number, and runs an RxLookupTask on the thread pool. The task builds XML with buildRxRequest,
 * posts it and parses the reply with parseRxResponse. Back on the main thread, performLookup's
 * callback copies the kept fields onto each returned prescription, removes duplicates, updates
 * base.user when it is initialized, and forwards the result.
 */
package com.zaltefen.cyberscript.services;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.SAXhandlers.ResponseSAXHandler;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.ResponseError;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RxLookupSvc {
    /**
     * Used for status checks, where lookupRxs drops the pharmacy and billing parts of the fuller
     * refill callback.
     */
    public interface RxLookupCallback {
        void onSuccess(List<CPrescription> prescriptions);
        void onError(String errorMessage);
    }

    public interface RxRefillLookupCallback {
        void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingMgr);
        void onError(String errorMessage);
    }

    public Context context;

    public RxLookupSvc(Context context) {
        this.context = context;
    }

    /**
     * Only the number and store are set here, so the remaining fields that performLookup copies
     * back come from CPrescription's defaults.
     */
    public void lookupRx(String rxNumber, String pharmacyNumber, String secCode, RxLookupCallback callback) {
        // Build a base-level prescription with only rx # and pharmacy store #
        CPrescription rx = new CPrescription();
        rx.RxNumber = rxNumber;
        rx.PharmacyNumber = pharmacyNumber;

        List<CPrescription> prescriptions = new ArrayList<>();
        prescriptions.add(rx);
        lookupRxs(prescriptions, secCode, callback);
    }

    public void lookupRxRefillForUser(CsPharmacy pharm, CPrescription prescription, String userId, RxRefillLookupCallback callback) {
        List<CPrescription> prescriptions = new ArrayList<>();
        prescriptions.add(prescription);
        lookupRxRefillsForUser(pharm, prescriptions, userId, callback);
    }

    public void lookupRxRefillsForUser(CsPharmacy pharm, List<CPrescription> prescriptions, String userId, RxRefillLookupCallback callback) {
        // For refills, "user=" plus the id takes the place of the security code, so it is never
        // empty and passes the check in performLookup even for a null id, which becomes
        // "user=null".
        performLookup(prescriptions, LookupTypes.ForRefill, pharm, "user=" + userId, callback);
    }

    public void lookupRxs(List<CPrescription> prescriptions, String secCode, RxLookupCallback callback) {
        // A null pharmacy makes buildRxRequest take the store number from the first prescription.
        performLookup(prescriptions, LookupTypes.ForStatusCheck, null, secCode, new RxRefillLookupCallback() {
            @Override
            public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingMgr) {
                callback.onSuccess(prescriptions);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    public void lookupRxsForUser(List<CPrescription> prescriptions, String userId, RxLookupCallback callback) {
        lookupRxs(prescriptions, "user=" + userId, callback);
    }

    public final void performLookup(List<CPrescription> requestedRxs, LookupTypes type, CsPharmacy pharm, String secCode, RxRefillLookupCallback callback) {
        // A missing security code fails before anything is sent. An empty list succeeds at once
        // with fresh empty objects, calling the callback synchronously on the caller's thread with
        // no network call.
        if (secCode == null || secCode.length() == 0) {
            callback.onError(base.MsgOvr.getString(context, R.string.secCodeError_general));
            return;
        }
        else if (requestedRxs == null || requestedRxs.isEmpty()) {
            callback.onSuccess(new ArrayList<CPrescription>(), new CsPharmacy(), new BillingMgr());
            return;
        }

        List<RxRequestItem> rxs = new ArrayList<>();
        for (CPrescription cPres : requestedRxs) {
            // IsHidden travels with each item so that buildRxRequest can leave hidden
            // prescriptions out of the request.
            rxs.add(new RxRequestItem(cPres.RxNumber, cPres.PharmacyNumber, cPres.IsHidden));
        }

        // These maps are keyed by the requested RxNumber, and if a number is requested twice the
        // later prescription's values win.
        final Map<String, String> enrollmentTypeLookup = new HashMap<>();
        for (CPrescription cPres : requestedRxs) {
            enrollmentTypeLookup.put(cPres.RxNumber, cPres.EnrollmentType);
        }

        final Map<String, Boolean> hiddenLookup = new HashMap<>();
        for (CPrescription cPres : requestedRxs) {
            hiddenLookup.put(cPres.RxNumber, cPres.IsHidden);
        }

        final Map<String, Boolean> medSyncLookup = new HashMap<>();
        for (CPrescription cPres : requestedRxs) {
            medSyncLookup.put(cPres.RxNumber, cPres.MedSync);
        }

        final Map<String, String> pharmLookup = new HashMap<>();
        for (CPrescription cPres : requestedRxs) {
            pharmLookup.put(cPres.RxNumber, cPres.PharmacyNumber);
        }

        RxLookupTask task = new RxLookupTask(rxs, pharm, secCode, type, new RxRefillLookupCallback() {
            @Override
            public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingMgr) {
                // A returned prescription can carry a new RxNumber with OrigRxNumber naming the
                // requested one. For example, request "100" coming back as RxNumber "205" with
                // OrigRxNumber "100" takes its fields from "100". OrigRxNumber is always filled
                // after this step.
                for (CPrescription pres : prescriptions) {
                    String ref = pres.RxNumber;
                    if (pres.OrigRxNumber != null && !pres.OrigRxNumber.equals("")) {
                        ref = pres.OrigRxNumber;
                    }
                    pres.OrigRxNumber = ref;
                    pres.EnrollmentType = enrollmentTypeLookup.get(ref);
                    if (pres.EnrollmentType == null) {
                        pres.EnrollmentType = "N";
                    }
                    // Numbers with no entry in the maps default to not hidden, no MedSync and
                    // enrollment "N". PharmacyNumber becomes null in that case.
                    pres.IsHidden = hiddenLookup.get(ref) != null ? hiddenLookup.get(ref) : false;
                    pres.MedSync = medSyncLookup.get(ref) != null ? medSyncLookup.get(ref) : false;
                    pres.PharmacyNumber = pharmLookup.get(ref);
                }

                // Duplicates are removed after the merge, so the requested IsHidden values decide
                // which copy is kept. Only the survivors are written to the user.
                List<CPrescription> dedupedPrescriptions = dedupePrescriptions(prescriptions);
                if (base.user != null && base.user.isInitialized()) {
                    for (CPrescription pres : dedupedPrescriptions) {
                        base.user.updatePrescription(pres);
                    }

                }
                callback.onSuccess(dedupedPrescriptions, pharmacy, billingMgr);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx");
    }

    public class RxLookupTask extends AsyncTask<String, Void, Pair<RxLookupResult, ResponseError>> {
        public List<RxRequestItem> items;
        public CsPharmacy pharmacy;
        public LookupTypes type;
        public String securityCode;
        public RxRefillLookupCallback callback;

        public RxLookupTask(List<RxRequestItem> items, CsPharmacy pharmacy, String secCode, LookupTypes queryType, RxRefillLookupCallback callback) {
            this.items = items;
            this.pharmacy = pharmacy;
            this.type = queryType;
            this.securityCode = secCode;
            this.callback = callback;
        }

        @Override
        public Pair<RxLookupResult, ResponseError> doInBackground(String... params) {
            HttpObj http = new HttpObj();
            String rxQueryXml = buildRxRequest(items, pharmacy, securityCode, type);
            String response = http.transmitRequest(params[0], rxQueryXml);
            ResponseError err = null;
            RxLookupResult rtn = null;
            if (response.contains("<Error_Code>")) {
                err = ResponseError.FromXml(response);
            } else if (response.equals("") || (rtn = parseRxResponse(response)) == null) {
                // An empty body, or one that does not parse, gets the generic R10006 text.
                err = new ResponseError();
                err.ErrorText = base.MsgOvr.getString(context, R.string.R10006);
            }
            return new Pair<>(rtn, err);
        }

        @Override
        public void onPostExecute(Pair<RxLookupResult, ResponseError> responsePair) {
            RxLookupResult result = responsePair.first;
            // A body that parses reports success, possibly with an empty list.
            if (result != null) {
                callback.onSuccess(result.prescriptions, result.pharmacy, result.billingMgr);
            } else {
                // This relies on doInBackground having set the error on every path that leaves the
                // result null.
                callback.onError(responsePair.second.ErrorText);
            }
        }
    }

    /**
     * buildRxRequest sends ForRefill as LookupType 0 and ForStatusCheck as 1.
     */
    public enum LookupTypes {
        ForRefill, ForStatusCheck
    }

    public class RxRequestItem {
        public String rxNumber, pharmacyNumber;
        public boolean hidden;

        public RxRequestItem(String rx, String pharmacy, boolean hidden) {
            this.rxNumber = rx;
            this.pharmacyNumber = pharmacy;
            this.hidden = hidden;
        }
    }

    public class RxLookupResult {
        public List<CPrescription> prescriptions;
        public CsPharmacy pharmacy;
        public BillingMgr billingMgr;

        public RxLookupResult(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr mgr) {
            this.prescriptions = prescriptions;
            this.pharmacy = pharmacy;
            this.billingMgr = mgr;
        }
    }

    public final String buildRxRequest(List<RxRequestItem> items, CsPharmacy pharm, String secCode, LookupTypes type) {
        StringBuffer requestDoc = new StringBuffer();
        requestDoc.append("<Lookup_Req>");

        // items.get(0) needs a non-empty list, which performLookup guarantees. A non-empty
        // independant_store_num overrides both sources.
        String storeNum = pharm != null ? pharm.PharmNo : items.get(0).pharmacyNumber;
        storeNum = (base.params.independant_store_num != null && !base.params.independant_store_num.equals("")) ? base.params.independant_store_num : storeNum;
        requestDoc.append("<Pharmacy_Number>" + xmlEscape(storeNum) + "</Pharmacy_Number>");

        // performLookup never passes a null code here, but direct callers of this method may.
        if (secCode != null) {
            requestDoc.append("<SecurityCode>" + xmlEscape(secCode) + "</SecurityCode>");
        }
        requestDoc.append("<Resp_Language>");
        requestDoc.append(base.getResponseLanguage());
        requestDoc.append("</Resp_Language>");
        requestDoc.append("<SecurityType>" + base.params.rxLookSecurityCodeType + "</SecurityType>");
        requestDoc.append("<Version>3</Version>");
        // "1" is the default for every type that is not ForRefill.
        String lookType = "1";
        switch (type) {
            case ForRefill:
                lookType = "0";
                break;
        }
        requestDoc.append("<LookupType>" + lookType + "</LookupType>");
        requestDoc.append("<Prescription_Numbers>");
        for (RxRequestItem rx : items) {
            // Hidden items are skipped. If all of them are hidden, Prescription_Numbers goes out
            // empty while the store number still comes from the first item.
            if (!rx.hidden) {
                requestDoc.append("<Prescription_Number StoreNumber='" + xmlEscape(rx.pharmacyNumber) + "'>" + xmlEscape(rx.rxNumber) + "</Prescription_Number>");
            }
        }
        requestDoc.append("</Prescription_Numbers>");
        requestDoc.append("</Lookup_Req>");

        return requestDoc.toString();
    }

    private static String xmlEscape(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Returns null if parsing throws, so a malformed or cut-off body is not taken for an answer.
     */
    public final RxLookupResult parseRxResponse(String responseBody) {
        // These empty defaults are replaced by the handler's values once the parse finishes, and
        // they are discarded if it throws.
        List<CPrescription> prescriptions = new ArrayList<>();
        CsPharmacy pharmacy = new CsPharmacy();
        BillingMgr billingMgr = new BillingMgr();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the server response
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ResponseSAXHandler parser = new ResponseSAXHandler();
            xr.setContentHandler(parser);
            xr.parse(new InputSource(new StringReader(responseBody)));

            prescriptions = parser.getPrescriptions();
            pharmacy = parser.getPharmacy();
            billingMgr = parser.getBillingInfo();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new RxLookupResult(prescriptions, pharmacy, billingMgr);
    }

    /**
     * Groups prescriptions by RxNumber and keeps one per number. The output follows HashMap
     * iteration order, not the input order.
     */
    public final List<CPrescription> dedupePrescriptions(List<CPrescription> prescriptions) {
        Map<String, List<CPrescription>> rxsByNumber = new HashMap<>();
        for (CPrescription rx : prescriptions) {
            List<CPrescription> rxs = null;
            if (rxsByNumber.containsKey(rx.RxNumber)) {
                rxs = rxsByNumber.get(rx.RxNumber);
            }
            else {
                rxs = new ArrayList<>();
                rxsByNumber.put(rx.RxNumber, rxs);
            }
            rxs.add(rx);
        }

        List<CPrescription> dedupedList = new ArrayList<>();
        for (List<CPrescription> rxs : rxsByNumber.values()) {
            if (rxs.size() == 1) {
                dedupedList.add(rxs.get(0));
            }
            else {
                // Prefer the last prescription that is not hidden
                CPrescription viewableRx = null;
                for (CPrescription rx : rxs) {
                    // The last visible entry wins: for [A hidden, B visible, C visible] the result
                    // is C, and if all entries are hidden the first one is kept.
                    viewableRx = rx.IsHidden ? viewableRx : rx;
                }

                if (viewableRx == null) {
                    viewableRx = rxs.get(0);
                }
                dedupedList.add(viewableRx);
            }
        }

        return dedupedList;
    }
}
