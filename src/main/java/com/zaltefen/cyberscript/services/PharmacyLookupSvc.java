/*
 * Looks up one pharmacy by number with an XML request sent on a background thread, and passes the
 * parsed pharmacy or an error message to a callback. lookup starts a PharmacyLookupTask with the
 * service URL. The task builds the body with buildLookupRequest, sends it, and reads either the
 * server's error or a pharmacy from parseResponse. onPostExecute then calls onSuccess when a
 * pharmacy came back and onError otherwise, so each completed task calls exactly one of them.
 */
package com.zaltefen.cyberscript.services;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.SAXhandlers.ResponseSAXHandler;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.ResponseError;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PharmacyLookupSvc {
    /**
     * onPostExecute calls these on the main thread, one of the two per completed lookup.
     */
    public interface PharmacyLookupCallback {
        void onSuccess(CsPharmacy pharmacy);
        void onError(String errorMsg);
    }

    public Context context;

    public PharmacyLookupSvc(Context context) {
        this.context = context;
    }

    public void lookup(String pharmacyNumber, PharmacyLookupCallback callback) {
        PharmacyLookupTask task = new PharmacyLookupTask(pharmacyNumber, callback);
        // The URL is the _URLBase string plus "XMLTrans.aspx" and reaches doInBackground as
        // params[0]. THREAD_POOL_EXECUTOR lets lookups run alongside other AsyncTasks instead of
        // waiting on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx");
    }

    public class PharmacyLookupTask extends AsyncTask<String, Void, Pair<CsPharmacy, ResponseError>> {
        public String query;
        public PharmacyLookupCallback callback;
        public PharmacyLookupTask(String query, PharmacyLookupCallback callback) {
            this.query = query;
            this.callback = callback;
        }

        @Override
        public Pair<CsPharmacy, ResponseError> doInBackground(String... params) {
            HttpObj http = new HttpObj();
            String pharmacyQueryXml = buildLookupRequest(query);
            String response = http.transmitRequest(params[0], pharmacyQueryXml);
            ResponseError err = null;
            CsPharmacy rtn = null;
            // An Error_Code element anywhere in the body marks a server error and is checked
            // before parsing. An empty body, or one that yields no pharmacy, gets the generic R10006
            // text instead.
            if (response.contains("<Error_Code>")) {
                err = ResponseError.FromXml(response);
            } else if (response.equals("") || (rtn = parseResponse(response)) == null) {
                err = new ResponseError();
                err.ErrorText = base.MsgOvr.getString(context, R.string.R10006);
            }
            return new Pair<>(rtn, err);
        }

        @Override
        public void onPostExecute(Pair<CsPharmacy, ResponseError> responsePair) {
            CsPharmacy pharmacy = responsePair.first;
            if (pharmacy != null) {
                callback.onSuccess(pharmacy);
            } else {
                // This relies on doInBackground having set the second element on every path where
                // the first stays null.
                callback.onError(responsePair.second.ErrorText);
            }
        }
    }

    public final String buildLookupRequest(String lookupValue) {
        StringBuffer requestDoc = new StringBuffer();
        requestDoc.append("<Lookup_Req>");
        // A non-empty independant_store_num wins over the argument, so with it set to "123" a
        // lookup for "456" still asks for store 123.
        String storeNum = (base.params.independant_store_num != null && !base.params.independant_store_num.equals("")) ? base.params.independant_store_num : lookupValue;
        // htmlEncode turns characters such as & and < into entities so a store number cannot break
        // the request XML.
        requestDoc.append("<Pharmacy_Number>" + xmlEscape(storeNum) + "</Pharmacy_Number>");
        requestDoc.append("<Resp_Language>" + base.getResponseLanguage() + "</Resp_Language>");
        requestDoc.append("<SecurityType>0</SecurityType>");
        // This request uses Version 2 and LookupType 0, while prescription lookups send Version 3.
        requestDoc.append("<Version>2</Version>");
        requestDoc.append("<LookupType>0</LookupType>");
        requestDoc.append("</Lookup_Req>");

        return requestDoc.toString();
    }

    private static String xmlEscape(String value) {
        // A null value is passed through, and the concatenation then writes it as the text "null".
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Returns whatever the handler reports as the pharmacy, or null when parsing throws.
     * doInBackground turns a null into the R10006 message.
     */
    public final CsPharmacy parseResponse(String responseBody) {
        CsPharmacy rtn = null;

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

            rtn = parser.getPharmacy();
        }
        catch (Exception e) {
            // The exception is only logged, so a malformed body reaches the caller as a null
            // pharmacy.
            e.printStackTrace();
        }

        return rtn;
    }
}
