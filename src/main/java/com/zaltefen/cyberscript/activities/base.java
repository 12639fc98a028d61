/*
 * Launcher activity that also holds app-wide static state: the signed-in user, the store
 * parameters, and a string lookup that the other classes use. onCreate loads the stored user
 * through AccountMgr. When a user exists, it initializes that user against the server and shows
 * the error in a toast if initialization fails.
 */
package com.zaltefen.cyberscript.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.models.CUser;

/**
 * Launcher activity: loads the stored account holder and initializes it against the server.
 * Holds the state the services share.
 */
public class base extends Activity {

    public static class Params {
        public String independant_store_num = "";
        public int rxLookSecurityCodeType = 0;
    }

    public static class MsgOvr {
        public static String getString(Context context, int resId) {
            // Reads the string resource straight from the given context.
            return context.getString(resId);
        }
    }

    public static CUser user;
    public static Params params = new Params();

    /**
     * The user's language for server responses, "en" until one is set.
     */
    public static String getResponseLanguage() {
        // Example: with no user, or with a user whose language code is "", both cases yield "en".
        String lang = user != null ? user.getLanguageCode() : "";
        return lang.isEmpty() ? "en" : lang;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before user is read, because loadUser replaces the static user.
        AccountMgr.loadUser(this);
        if (user != null) {
            user.init(this, new CUser.InitUserCallback() {
                @Override
                public void onInit(boolean success, String error) {
                    if (!success) Toast.makeText(base.this, error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
