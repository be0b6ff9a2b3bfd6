/*
 * Handles the reply to the transaction-charge request that NTDMTSend.getTransactionCharge sends.
 * On a zero status it stores the quoted charge on the activity. It then builds a confirmation
 * dialog listing the selected recipient, the amount, the transfer mode and the charge, and hands
 * it a ConfirmSendListener that later calls sendMoney with the same amount and mode. Any other
 * status, an empty body, unparsable text or a network error hides the progress dialog and shows an
 * error dialog instead. A nonzero status also empties the stored charge.
 */
package com.solritra.ntdmoneytransfer;

import android.util.Log;

import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

/**
 * Created per charge request so the amount and mode typed at that moment travel with the reply and
 * reach sendMoney unchanged through ConfirmSendListener.
 */
class ChargeResponseListener implements StringRequestListener {
    /**
     * Mode chosen in the send dialog: 1 when the IMPS radio was checked, otherwise 2. Here only 1
     * is labelled IMPS and any other value NEFT.
     */
    final int mode;
    /**
     * The activity whose selected recipient, charge field, tag and error dialogs this listener
     * uses; ConfirmSendListener reaches sendMoney through it too.
     */
    final NTDMTSend outer;
    final String amount;

    ChargeResponseListener(NTDMTSend ntdmtSend, int mode, String amount) {
        this.outer = ntdmtSend;
        this.mode = mode;
        this.amount = amount;
    }

    @Override
    public void onError(ANError anError) {
        // Three values are logged when b() is nonzero and only one otherwise; either way the user
        // gets the same generic error below.
        if (anError.b() != 0) {
            Log.d(outer.tag, "onError errorCode : " + anError.b());
            Log.d(outer.tag, "onError errorBody : " + anError.a());
            Log.d(outer.tag, "onError errorDetail : " + anError.c());
        } else {
            Log.d(outer.tag, "onError errorDetail : " + anError.c());
        }

        BasePage.hideProgressDialog();
        outer.ntdPage.showErrorDialog(outer,
                outer.getResources().getString(R.string.common_error));
    }

    @Override
    public void onResponse(String response) {

        if (!response.isEmpty()) {
            try {
                // Keeps only the text from the first '{' to the last '}', so a body like
                // <tag>{...}</tag> becomes {...}. If either brace is missing, the substring or the
                // JSON parse throws and the catch shows the generic error.
                response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                JSONObject json = new JSONObject(response);
                Log.d(outer.tag, "" + json);
                JSONObject mrResp = json.getJSONObject("MRRESP");
                int status_code = mrResp.getInt("STCODE");

                // Hidden once the status has been read, so both the success and the refusal branch
                // run without the spinner.
                BasePage.hideProgressDialog();
                if (status_code == 0) {
                    String trnMdNm = "";
                    if (mode == 1) {
                        trnMdNm = "IMPS";
                    } else {
                        trnMdNm = "NEFT";
                    }
                    // On success STMSG carries the charge text itself; it is kept on the activity
                    // and repeated in the confirmation text below.
                    outer.charge = mrResp.getString("STMSG");

                    // Create custom dialog object
                    final com.awesomedialog.blennersilva.awesomedialoglibrary.c dialog =
                            new com.awesomedialog.blennersilva.awesomedialoglibrary.c(outer);
                    dialog.m(AppConfig.getDialogTitle());
                    // The confirmation text is built from selectedRecipient, so onSendMoney must
                    // have set it before the charge request was sent.
                    dialog.k("Recpient Name : " + outer.selectedRecipient.getRecipientName() + "\n" +
                            "Bank Name : " + outer.selectedRecipient.getBankName() + "\n" +
                            "A/c no : " + outer.selectedRecipient.getAccountNo() + "\n" +
                            "Mobile No : " + outer.selectedRecipient.getRecipientMobile() + "\n" +
                            "Amount : " + amount + "\n" +
                            "TrnMode : " + trnMdNm + "\n" +
                            "Charge : " + outer.charge)
                            .h(R.color.dialogInfoBackgroundColor)
                            .j(R.drawable.ic_dialog_info,
                                    R.color.white)
                            .g(true)
                            .u(outer.getString(R.string.dialog_yes_button))
                            .w(R.color.dialogInfoBackgroundColor)
                            .v(R.color.white)
                            .q(outer.getString(R.string.dialog_no_button))
                            .s(R.color.dialogInfoBackgroundColor)
                            .r(R.color.white)
                            .t(new ConfirmSendListener(this))
                            .p(new com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a() {
                                @Override
                                public void a() {

                                }
                            });
                    dialog.n();
                } else {
                    outer.ntdPage.showErrorDialog(outer, mrResp.getString("STMSG"));

                    // Emptied so that no charge from an earlier successful quote stays on the
                    // activity after a refusal.
                    outer.charge = "";
                }
            } catch (Exception e) {
                // Parse failures, including a missing MRRESP, STCODE or STMSG, end here with the
                // progress dialog hidden and the generic error shown.
                e.printStackTrace();
                BasePage.hideProgressDialog();
                outer.ntdPage.showErrorDialog(outer,
                        outer.getResources().getString(R.string.common_error));
            }
        } else {
            BasePage.hideProgressDialog();
            outer.ntdPage.showErrorDialog(outer,
                    outer.getResources().getString(R.string.common_error));
        }
    }
}
