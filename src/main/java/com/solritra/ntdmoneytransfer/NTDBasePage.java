package com.solritra.ntdmoneytransfer;

import android.app.Activity;

import com.solritra.nppmoneytransfer.NPPBasePage;

/** The NPP screen's message dialogs under the names this screen calls. */
public class NTDBasePage extends NPPBasePage {

    public void showErrorDialog(Activity activity, String message) {
        showError(activity, message);
    }

    public void showSuccessDialog(Activity activity, String message) {
        showSuccess(activity, message);
    }
}
