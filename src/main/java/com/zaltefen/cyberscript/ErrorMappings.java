/*
 * Turns the server's add-profile error code into a message for the user: "RxNotFound" yields a
 * message that includes the profile number, and every other code gets the generic R10006 text.
 */
package com.zaltefen.cyberscript;

import android.content.Context;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.activities.base;

/**
 * Maps the server's error codes to messages for the user
 */
public class ErrorMappings {
    public static String errorMessageForAddProfile(String error, String profileNo, Context context) {
        if ("RxNotFound".equals(error)) {
            return String.format(base.MsgOvr.getString(context, R.string.ProfileNotFound), profileNo);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }
}
