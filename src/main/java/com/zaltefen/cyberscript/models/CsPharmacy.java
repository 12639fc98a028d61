/*
 * Serializable holder for a pharmacy number, the only field that lookups and server requests use.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;

/**
 * A pharmacy as the server knows it, identified by its number
 */
public class CsPharmacy implements Serializable {
    public String PharmNo;
}
