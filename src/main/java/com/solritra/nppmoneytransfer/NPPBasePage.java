/*
 * Shows the money-transfer screens' error and success messages through the dialog library's
 * classes.
 */
package com.solritra.nppmoneytransfer;

import android.app.Activity;

import com.allmodulelib.BeansLib.AppConfig;

/** The money-transfer screens' message dialogs, in the style of NPPMTSend's own. */
public class NPPBasePage {

    public void showError(Activity activity, String message) {
        // Each call builds a new object. showError and showSuccess pass the same app title,
        // message and OK label; they differ in class, in colour and icon resources, and in one
        // extra call with white in showSuccess.
        com.awesomedialog.blennersilva.awesomedialoglibrary.b dialog = new com.awesomedialog.blennersilva.awesomedialoglibrary.b(activity);
        dialog.m(AppConfig.getAppTitle());
        dialog.k(message);
        dialog.h(R.color.dialogErrorBackgroundColor);
        dialog.j(R.drawable.ic_dialog_error, R.color.white);
        dialog.g(true);
        dialog.q(activity.getString(R.string.dialog_ok_button));
        dialog.p(R.color.dialogErrorBackgroundColor);
        dialog.n();
    }

    public void showSuccess(Activity activity, String message) {
        com.awesomedialog.blennersilva.awesomedialoglibrary.d dialog = new com.awesomedialog.blennersilva.awesomedialoglibrary.d(activity);
        dialog.m(AppConfig.getAppTitle());
        dialog.k(message);
        dialog.h(R.color.dialogSuccessBackgroundColor);
        dialog.j(R.drawable.ic_success, R.color.white);
        dialog.g(true);
        dialog.s(activity.getString(R.string.dialog_ok_button));
        dialog.u(R.color.dialogSuccessBackgroundColor);
        dialog.t(R.color.white);
        dialog.n();
    }
}
