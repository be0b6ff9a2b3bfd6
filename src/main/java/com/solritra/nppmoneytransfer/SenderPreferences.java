/*
 * Stores one sender's details in the private preferences file named sender and reads values back
 * by key; each save replaces the previous sender's values.
 */
package com.solritra.nppmoneytransfer;

import android.content.Context;
import android.content.SharedPreferences;

/** The logged-in sender's details, kept for the screen's later requests. */
public class SenderPreferences {
    /**
     * Saved as a string, so read it with getString, as the money-transfer screens do; getInt on it
     * throws ClassCastException.
     */
    public static final String KEY_CUSTOMER_NO = "customer_no";
    public static final String KEY_IMPS = "imps";
    public static final String KEY_NEFT = "neft";
    public static final String KEY_LOCATION = "location";

    private final SharedPreferences preferences;

    public SenderPreferences(Context context) {
        preferences = context.getSharedPreferences("sender", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void saveSender(int customerNo, String mobile, String name, String limit, String rvc, int imps, int neft, int location) {
        // apply writes to disk in the background, but reads through this file see the new values
        // at once. mobile, name, limit and rvc have no key constant.
        preferences.edit()
                .putString(KEY_CUSTOMER_NO, String.valueOf(customerNo))
                .putString("mobile", mobile)
                .putString("name", name)
                .putString("limit", limit)
                .putString("rvc", rvc)
                .putInt(KEY_IMPS, imps)
                .putInt(KEY_NEFT, neft)
                .putInt(KEY_LOCATION, location)
                .apply();
    }
}
