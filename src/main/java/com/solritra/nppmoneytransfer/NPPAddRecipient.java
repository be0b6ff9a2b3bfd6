/*
 * On each tap, checks the recipient fields, posts them in a SOAP request to DMRService.asmx under
 * prefix() plus AddRecipient, and closes with RESULT_OK on a zero STCODE. Any other code, an
 * unreadable reply or a network error leaves the screen open with a message. NTDAddRecipient
 * changes only prefix().
 */
package com.solritra.nppmoneytransfer;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

/** Adds a recipient to the logged-in sender on the server, and returns RESULT_OK when it is added. */
public class NPPAddRecipient extends AppCompatActivity {

    /** The operations' prefix; the NTD twin's is "NTD_". */
    protected String prefix() {
        // With NPP_ the operation is NPP_AddRecipient; NTDAddRecipient's NTD_ gives
        // NTD_AddRecipient.
        return "NPP_";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.npp_add_recipient);
        setTitle(R.string.npp_add_recipient);
        EditText name = findViewById(R.id.recipient_name);
        EditText mobile = findViewById(R.id.recipient_mobile);
        EditText bank = findViewById(R.id.recipient_bank);
        EditText ifsc = findViewById(R.id.recipient_ifsc);
        EditText accountNo = findViewById(R.id.recipient_acno);
        NPPBasePage page = new NPPBasePage();

        // Inside this lambda, this is the activity; the anonymous listener below must name
        // NPPAddRecipient.this instead.
        findViewById(R.id.recipient_submit).setOnClickListener(v -> {
            // Checked before any request: the mobile must be exactly 10 characters and the rest
            // non-empty, so a 9-digit mobile only shows the message.
            if (name.getText().length() == 0 || mobile.getText().length() != 10 || bank.getText().length() == 0
                    || ifsc.getText().length() == 0 || accountNo.getText().length() == 0) {
                page.showError(this, "Kindly Provide Beneficiary Name, 10 Digit Mobile No., Bank, IFSC and A/c No.");
                return;
            }
            // CNO is the saved sender's customer number, or empty if none is saved. Name, bank,
            // IFSC and account go through htmlEncode so characters such as & or < don't break the
            // XML: A&B Bank becomes A&amp;B Bank.
            String request = "<WAREQ><REQTYPE>NRENR</REQTYPE><CNO>" + new SenderPreferences(this).getString(SenderPreferences.KEY_CUSTOMER_NO, "")
                    + "</CNO><RNM>" + TextUtils.htmlEncode(name.getText().toString()) + "</RNM><RMNO>" + mobile.getText()
                    + "</RMNO><RBNM>" + TextUtils.htmlEncode(bank.getText().toString()) + "</RBNM><RIFSC>" + TextUtils.htmlEncode(ifsc.getText().toString())
                    + "</RIFSC><RACNO>" + TextUtils.htmlEncode(accountNo.getText().toString()) + "</RACNO></WAREQ>";
            String operation = prefix() + "AddRecipient";
            // Opened before sending and closed in both the reply and error paths.
            BasePage.showProgressDialog(this);
            AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                    .w("application/soap+xml")
                    .u(new BasePage().buildSoapEnvelope(request, operation).getBytes())
                    .z(operation)
                    .y(Priority.HIGH)
                    .v()
                    .p(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            BasePage.closeProgressDialog();
                            try {
                                // Takes the JSON from the first { to the last } of the SOAP reply;
                                // org.json's getInt also reads a numeric string such as "0".
                                JSONObject obj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
                                if (obj.getInt("STCODE") == 0) {
                                    // A screen that started this one for a result learns the
                                    // recipient was added; leaving by Back gives RESULT_CANCELED.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    page.showError(NPPAddRecipient.this, obj.getString("STMSG"));
                                }
                            } catch (Exception e) {
                                // A reply with no braces, no MRRESP or no STCODE lands here and
                                // shows the generic message.
                                e.printStackTrace();
                                page.showError(NPPAddRecipient.this, getString(R.string.common_error));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d("NPPAddRecipient", "onError errorDetail : " + anError.c());
                            BasePage.closeProgressDialog();
                            page.showError(NPPAddRecipient.this, getString(R.string.common_error));
                        }
                    });
        });
    }
}
