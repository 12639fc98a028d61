/*
 * Serializable patient record whose equality and hash use only Name. Two patients with the same
 * name but a different Id or Phone therefore count as the same patient, and two null names are
 * equal.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;
import java.util.Objects;

/**
 * The patient of a profile. Patients are equal by name, since a patient built from a prescription
 * only knows the name.
 */
public class CPatient implements Serializable {
    public int Id;
    public String Name;
    public String Phone;

    @Override
    public boolean equals(Object o) {
        return o instanceof CPatient && Objects.equals(Name, ((CPatient) o).Name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(Name);
    }
}
