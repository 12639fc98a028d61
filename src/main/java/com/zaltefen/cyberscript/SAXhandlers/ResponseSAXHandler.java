/*
 * SAX handler that collects one pharmacy and a list of prescriptions from a lookup response.
 * startElement clears the text buffer and opens a Pharmacy or Prescription object, characters
 * accumulates the text, and endElement stores the trimmed text in the field its tag names.
 * Prescription fields are filled only between a Prescription's start and end tags. Pharmacy_Number
 * counts only outside a prescription, and only once a Pharmacy has started. The getters are meant
 * to be read after parsing; the billing info is always an empty BillingMgr.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsPharmacy;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the pharmacy and the prescriptions of a Lookup_Resp document
 */
public class ResponseSAXHandler extends DefaultHandler {
    private CsPharmacy mPharmacy;
    private final List<CPrescription> mPrescriptions = new ArrayList<>();
    private final BillingMgr mBillingMgr = new BillingMgr();

    private CPrescription mCurrentRx;
    private final StringBuilder mText = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Reset at every start tag, so a parent's text is discarded once a child begins and only
        // leaf elements yield usable text.
        mText.setLength(0);
        if (qName.equals("Pharmacy")) {
            mPharmacy = new CsPharmacy();
        } else if (qName.equals("Prescription")) {
            mCurrentRx = new CPrescription();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text across several calls, so the pieces are appended rather
        // than assigned.
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = mText.toString().trim();
        if (qName.equals("Prescription")) {
            // Closing a Prescription stores it and ends its scope, so tags after it fall through
            // to the pharmacy branch.
            mPrescriptions.add(mCurrentRx);
            mCurrentRx = null;
        } else if (mCurrentRx != null) {
            if (qName.equals("Prescription_Number")) mCurrentRx.RxNumber = text;
            else if (qName.equals("Patient_Name")) mCurrentRx.PatientName = text;
            else if (qName.equals("Lookup_Error")) mCurrentRx.LookupError = text;
        } else if (mPharmacy != null && qName.equals("Pharmacy_Number")) {
            // A Pharmacy_Number inside a Prescription never reaches this line, because the branch
            // above catches every tag while mCurrentRx is set.
            mPharmacy.PharmNo = text;
        }
    }

    /** null when the response holds no Pharmacy */
    public CsPharmacy getPharmacy() {
        return mPharmacy;
    }

    public List<CPrescription> getPrescriptions() {
        return mPrescriptions;
    }

    public BillingMgr getBillingInfo() {
        return mBillingMgr;
    }
}
