package com.zaltefen.cyberscript;

/**
 * The billing part of a prescription lookup result; nothing in it is read yet.
 */
public class BillingMgr {
}
