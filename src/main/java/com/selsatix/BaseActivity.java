/*
 * Holds helpers the fancy-number screens share: a SOAP wrapper, an operator query, a logout that
 * clears the session and goes home, and a recharge-status lookup. In the lookup, a dialog collects
 * a number, and askRechargeStatus posts it with Volley to serviceUrl and shows the reply.
 * serviceUrl is static and is filled by the first onCreate that finds it null, so the lookup needs
 * such an onCreate, or an assignment, to have run first.
 */
package com.selsatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allmodulelib.AppController;
import com.allmodulelib.BasePage;
import com.allmodulelib.RequestBuilder;
import com.allmodulelib.BeansLib.OperatorBean;
import com.allmodulelib.BeansLib.SessionData;
import com.allmodulelib.HelperLib.DatabaseHelper;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.nornenix.BeansLib.AppInfo;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What the fancy-number screens share: their drawer (null when a screen has none), the options
 * menu's sign out and recharge status, the operator list and the SOAP request.
 */
public class BaseActivity extends AppCompatActivity {

    /** The fancy-number service's address: the shipped setting, unless a run points it elsewhere. */
    public static String serviceUrl;

    protected DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value set earlier stays for the rest of the process.
        if (serviceUrl == null) {
            serviceUrl = getString(R.string.setting_fancy_service_url);
        }
    }

    public String buildSoapRequest(String xmlRequest, String operation) {
        return new BasePage().buildSoapRequest(xmlRequest, operation);
    }

    /** The operators of a service of the given type, as the operator table holds them. */
    public ArrayList<OperatorBean> getOperatorList(Context context, String serviceId, String type, String name) {
        ArrayList<OperatorBean> operators = new ArrayList<>();
        // The ? placeholders bind serviceId and type. No order is asked for, so rows come as
        // SQLite returns them. Both resources close at the end of the block, the cursor first.
        try (DatabaseHelper helper = new DatabaseHelper(context);
             Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.OPERATOR_TABLE,
                new String[]{DatabaseHelper.OPERATOR_CODE, DatabaseHelper.OPERATOR_NAME},
                DatabaseHelper.SERVICE_ID + "=? AND " + DatabaseHelper.SERVICE_TYPE + "=?",
                new String[]{serviceId, type}, null, null, null)) {
            while (cursor.moveToNext()) {
                OperatorBean operator = new OperatorBean();
                // Column 0 is OPERATOR_CODE and column 1 is OPERATOR_NAME, as the projection lists
                // them.
                operator.setOperatorCode(cursor.getString(0));
                operator.setOperatorName(cursor.getString(1));
                operators.add(operator);
            }
        }
        return operators;
    }

    /** Ends the session: clears the signed-in agent's details and returns to the start. */
    public void logout(Activity activity) {
        AppInfo.setSessionId("");
        AppInfo.setAccessKey("");
        SessionData.setSmsPin("");
        SessionData.setStateId(0);
        SessionData.setAddress("");
        SessionData.setPincode("");
        SessionData.setBalance("");
        SessionData.setLevel("");
        SessionData.setLevelLimit("");
        // HomePage re-sends this intent to NPHomePage, so CLEAR_TOP acts there: screens above an
        // NPHomePage already in the task are closed.
        activity.startActivity(new Intent(activity, HomePage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    /** Asks for a mobile number and shows the status the server holds for its recharge. */
    public void showRechargeStatus(final Activity activity) {
        final EditText mobile = new EditText(activity);
        mobile.setInputType(InputType.TYPE_CLASS_PHONE);
        mobile.setHint(R.string.lbl_mobile);
        // OK sends the trimmed entry with no length check, so an empty field is looked up as an
        // empty number.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lbl_recharge_status)
                .setView(mobile)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> askRechargeStatus(activity, mobile.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void askRechargeStatus(final Activity activity, String mobile) {
        BasePage.showProgressDialog(activity);
        // Built once, before sending, since getBody returns it as the POST body.
        final String request = buildSoapRequest(RequestBuilder.buildMobileRequest("RCHS", mobile), "GetRechargeStatus");
        StringRequest statusRequest = new StringRequest(Request.Method.POST, serviceUrl, response -> {
            BasePage.closeProgressDialog();
            try {
                // Cuts the JSON out of the SOAP reply from the first { to the last }: for
                // ...{"MRRESP":{"STCODE":"0","STMSG":"..."}}... it keeps the outer object. A reply
                // without braces or without these keys throws and is only reported to Crashlytics.
                JSONObject reply = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1))
                        .getJSONObject("MRRESP");
                // STMSG is shown either way; STCODE "0" picks the info icon and any other code the
                // error one.
                BasePage.showMessage(activity, reply.getString("STMSG"),
                        reply.getString("STCODE").equals("0") ? android.R.drawable.ic_dialog_info : R.drawable.error);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }, error -> {
            // The progress dialog closes on both paths, since it was opened before sending.
            BasePage.closeProgressDialog();
            BasePage.showMessage(activity, activity.getString(R.string.networkError) + " "
                    + activity.getString(R.string.tryAgain), R.drawable.error);
        }) {
            @Override
            public byte[] getBody() {
                // Without this override the request would carry no body, as it sets no params.
                // getBytes uses the platform's default charset.
                return request.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/soap+xml";
            }
        };
        AppController.getInstance().addToRequestQueue(statusRequest, "RechargeStatus_Req");
    }
}
