/*
 * Handles the reply to the customer-enrollment request that RegisterClickListener sends. A zero
 * status clears the registration mobile field and dismisses the registration dialog. It then
 * either opens the OTP bottom dialog with otpMode 1, so that its submit sends a customer
 * verification, or, when no OTP is required, sets otpMode 0 and shows a success dialog whose
 * EnrollOkListener logs the new customer in. Other statuses show the server message; empty bodies,
 * parse failures and network errors show the generic error, and every path hides the progress
 * dialog.
 */
package com.solritra.ntdmoneytransfer;

import android.util.Log;

import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

class EnrollResponseListener implements StringRequestListener {
    /**
     * Mobile number the enrollment was sent for, kept so EnrollOkListener can fill the sender
     * field with it and log that customer in.
     */
    final String mobile;
    /**
     * The click listener that sent the request; the activity is reached only through its outer
     * field.
     */
    final RegisterClickListener clickListener;

    EnrollResponseListener(RegisterClickListener registerView, String mobile) {
        this.clickListener = registerView;
        this.mobile = mobile;
    }

    @Override
    public void onError(ANError anError) {
        // Hidden first, because RegisterClickListener showed the progress dialog before sending
        // and nothing else dismisses it on this path.
        BasePage.hideProgressDialog();
        if (anError.b() != 0) {
            Log.d(clickListener.outer.tag, "onError errorCode : " + anError.b());
            Log.d(clickListener.outer.tag, "onError errorBody : " + anError.a());
            Log.d(clickListener.outer.tag, "onError errorDetail : " + anError.c());
        } else {
            Log.d(clickListener.outer.tag, "onError errorDetail : " + anError.c());
        }
        clickListener.outer.ntdPage.showErrorDialog(clickListener.outer,
                clickListener.outer.getResources().getString(R.string.common_error));
    }

    @Override
    public void onResponse(String response) {
        Log.d(clickListener.outer.tag, response);

        if (!response.isEmpty()) {
            try {
                // Cuts out the text from the first '{' to the last '}'; if either is missing, the
                // substring or parse throws and the catch shows the generic error.
                response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                JSONObject json = new JSONObject(response);
                Log.d(clickListener.outer.tag, "" + json);
                JSONObject mrResp = json.getJSONObject("MRRESP");
                int status_code = mrResp.getInt("STCODE");
                // Hidden after the status is read, before branching, so both outcomes run without
                // the spinner.
                BasePage.hideProgressDialog();
                if (status_code == 0) {
                    // OTPREQ is read before any field or dialog changes, so if it is absent the
                    // catch shows the generic error and the registration dialog stays open with
                    // its entries.
                    int otpRequired = mrResp.getInt("OTPREQ");

                    // Set to 1 up front; the no-OTP branch below lowers it to 0.
                    clickListener.outer.otpMode = 1;

                    // Only the mobile field is cleared; the other registration fields keep their
                    // text for the next time the shared registration view is shown.
                    clickListener.outer.regMobileInput.setText("");
                    clickListener.outer.registrationDialog.dismiss();

                    if (otpRequired == 1) {
                        clickListener.outer.otpMode = 1;

                        // A new bottom dialog is built around the shared dbOtpView each time; with
                        // otpMode 1 its submit button sends the NVC verification for the sender
                        // mobile field.
                        clickListener.outer.dbOtpDialog = new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(clickListener.outer)
                                .setTitle("Add Customer OTP")
                                .setIcon(AppConfig.getBottomDialogContent())
                                .setCancelable(false)
                                .setCustomView(clickListener.outer.dbOtpView)
                                .build();
                        clickListener.outer.dbOtpDialog.show();
                    } else {
                        // With otpMode 0, any later submit or resend on the shared OTP view takes
                        // the beneficiary-OTP path rather than customer verification.
                        clickListener.outer.otpMode = 0;

                        com.awesomedialog.blennersilva.awesomedialoglibrary.d dialog =
                                new com.awesomedialog.blennersilva.awesomedialoglibrary.d(clickListener.outer);
                        dialog.m(AppConfig.getDialogTitle());
                        dialog.k(mrResp.getString("STMSG"))
                                .h(R.color.dialogSuccessBackgroundColor)
                                .j(R.drawable.ic_success,
                                        R.color.white)
                                .g(false)
                                .s(clickListener.outer.getString(R.string.dialog_ok_button))
                                .u(R.color.dialogSuccessBackgroundColor)
                                .t(R.color.white)
                                .r(new EnrollOkListener(this)).n();
                    }
                } else {
                    // On a nonzero status the registration dialog stays open, so the user can
                    // correct the entries and submit again.
                    clickListener.outer.ntdPage.showErrorDialog(clickListener.outer, mrResp.getString("STMSG"));
                }
            } catch (Exception e) {
                BasePage.hideProgressDialog();
                clickListener.outer.ntdPage.showErrorDialog(clickListener.outer,
                        clickListener.outer.getResources().getString(R.string.common_error));
                e.printStackTrace();
            }
        } else {
            BasePage.hideProgressDialog();
            clickListener.outer.ntdPage.showErrorDialog(clickListener.outer,
                    clickListener.outer.getResources().getString(R.string.common_error));
        }
    }
}
