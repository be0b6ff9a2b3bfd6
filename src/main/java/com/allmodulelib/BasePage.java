package com.allmodulelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.allmodulelib.BeansLib.AppConfig;
import com.allmodulelib.BeansLib.StateItem;
import com.allmodulelib.BeansLib.UserDetails;
import com.allmodulelib.HelperLib.DatabaseHelper;
import com.nornenix.MainActivity;

import java.util.ArrayList;

/** What the library's screens share: dialogs, the SOAP envelope, the state list and the balance. */
public class BasePage {
    /** The Volley request timeout in milliseconds. */
    public static int requestTimeout = 20000;

    private static ProgressDialog progressDialog;

    public BasePage() {
    }

    /** Shows a progress dialog, replacing one that is still showing. */
    public static void showProgressDialog(Context context) {
        closeProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.nploading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void hideProgressDialog() {
        closeProgressDialog();
    }

    public static void showMessage(Context context, String message, int icon) {
        new AlertDialog.Builder(context)
                .setTitle(AppConfig.getDialogTitle())
                .setMessage(message)
                .setIcon(icon)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Shows the balance that the session now holds as the screen's action bar subtitle. */
    public static void refreshBalance(Activity activity) {
        String text = "Balance : " + UserDetails.getBalance();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setSubtitle(text);
        } else if (activity.getActionBar() != null) {
            activity.getActionBar().setSubtitle(text);
        }
    }

    public static void updateBalance(Activity activity) {
        refreshBalance(activity);
    }

    /** The states of the given table, in id order. */
    public ArrayList<StateItem> getStateList(Context context, String table) {
        ArrayList<StateItem> states = new ArrayList<>();
        try (DatabaseHelper helper = new DatabaseHelper(context);
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + DatabaseHelper.STATE_ID + ", " + DatabaseHelper.STATE_NAME
                + " FROM " + table + " ORDER BY " + DatabaseHelper.STATE_ID, null)) {
            while (cursor.moveToNext()) {
                states.add(new StateItem(cursor.getInt(0), cursor.getString(1)));
            }
        }
        return states;
    }

    /**
     * Builds the SOAP 1.2 envelope that MainActivity builds: the header carries the session id,
     * access key and location, the operation is the body element and the URL-encoded request goes
     * in sRequest. Returns "" if building fails.
     */
    public String buildSoapEnvelope(String xmlRequest, String operation) {
        return new MainActivity().buildSoapEnvelope(xmlRequest, operation);
    }

    public String buildSoapRequest(String xmlRequest, String operation) {
        return buildSoapEnvelope(xmlRequest, operation);
    }
}
