/*
 * Persists the signed-in CUser to a private app file with Java serialization, and removes it when
 * the account is deleted. loadUser must run first: it captures the application context that
 * userFile and the save path need, and it replaces base.user with whatever the file holds.
 * notifyUserChanged merges a burst of changes into one write, which updateUserImmediately performs
 * on the main thread. deleteAccount asks the server through JsonRequestMgr to delete the account.
 * Only after the server confirms does it remove the file and clear base.user, and then it calls
 * back.
 */
package com.zaltefen.cyberscript;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the account holder (base.user) stored on the device and deletes the account
 */
public class AccountMgr {
    private static final String USER_FILE = "user.ser";

    /**
     * Application context taken in loadUser; while it is null, saves are skipped and deleteAccount
     * leaves the file in place.
     */
    private static Context mContext;
    /**
     * True from the moment a save is posted until it runs, so further notifications in between
     * post nothing more.
     */
    private static boolean mSavePending = false;

    /**
     * Reads the stored user into base.user, or null when none is stored.
     */
    public static void loadUser(Context context) {
        mContext = context.getApplicationContext();
        // Cleared first, so a missing or unreadable file leaves no user rather than the one from
        // before.
        base.user = null;
        File file = userFile();
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            base.user = (CUser) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves base.user soon on the main thread; changes made in a row are saved once.
     */
    public static void notifyUserChanged() {
        if (mSavePending) return;
        mSavePending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Cleared before writing, so a change made from here on posts a fresh save instead
                // of being lost.
                mSavePending = false;
                updateUserImmediately();
            }
        });
    }

    public static void updateUserImmediately() {
        // Without a context there is no file to write to, and without a user there is nothing to
        // write.
        if (mContext == null || base.user == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(userFile()))) {
            out.writeObject(base.user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteAccount(String username, String password, Context context, final CUser.DeleteUserCallback callback) {
        JsonTransaction.DeleteAccountRequest req = new JsonTransaction.DeleteAccountRequest();
        req.Username = username;
        req.Password = password;
        new JsonRequestMgr(context).jsonRequest(req, JsonTransaction.DeleteAccountResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.DeleteAccountResponse>() {
            @Override
            public void handleJsonResponse(JsonTransaction.DeleteAccountResponse result, String error) {
                // A transport or parse failure arrives as error; a readable refusal carries its
                // own Error text in the response.
                if (error != null) {
                    callback.onDelete(false, error);
                } else if (!result.IsSuccess) {
                    callback.onDelete(false, result.Error);
                } else {
                    // The local file and the static user are cleared only after the server
                    // confirms, so a failed deletion keeps the account on the device.
                    if (mContext != null) userFile().delete();
                    base.user = null;
                    callback.onDelete(true, null);
                }
            }
        });
    }

    private static File userFile() {
        return new File(mContext.getFilesDir(), USER_FILE);
    }
}
