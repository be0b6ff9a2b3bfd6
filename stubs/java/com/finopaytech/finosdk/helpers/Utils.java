// Stand-in for the Fino micro-ATM SDK's helpers, which no registry serves: written from this
// program's calls.
package com.finopaytech.finosdk.helpers;

import android.app.AlertDialog;
import android.content.Context;

public class Utils {
    /** The text without its line breaks (Base64 text comes in lines of 76). */
    public static String replaceNewLine(String text) {
        return text.replace("\r", "").replace("\n", "");
    }

    /** Shows a dialog with the title, the message and one OK button. */
    public static void showOneBtnDialog(Context context, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setPositiveButton("OK", null).show();
    }
}
