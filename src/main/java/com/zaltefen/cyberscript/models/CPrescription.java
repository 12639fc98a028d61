/*
 * Serializable prescription record. isLookupSuccess treats a null or empty LookupError as success,
 * so a prescription that was never looked up also reads as successful.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;

/**
 * One prescription at a pharmacy store, with the result of its last lookup
 */
public class CPrescription implements Serializable {
    public String RxNumber;
    public String OrigRxNumber;
    public String PharmacyNumber;
    public String PatientName;
    public String EnrollmentType;
    public boolean IsHidden;
    public boolean MedSync;
    public String LookupError;

    public boolean isLookupSuccess() {
        return LookupError == null || LookupError.isEmpty();
    }
}
