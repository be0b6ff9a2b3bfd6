/*
 * Drives the FinoMATM screen under Robolectric against a local test backend, with the test acting
 * as the card device. Each test picks a transaction type and confirms it, then catches the start
 * of the SDK's MainTransactionActivity and feeds a result back to the screen. The request data the
 * screen hands to the SDK is decrypted with the response key the backend issued for that
 * transaction. The backend's recorded requests show what the screen sent before the device
 * answered and after. setUp starts the backend before building the screen, and tearDown stops it
 * after every test.
 */
package com.nornenix;

import static com.nornenix.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import backend.Backend;
import com.finopaytech.finosdk.activity.MainTransactionActivity;
import com.finopaytech.finosdk.encryption.AES_BC;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FinoMATMTest {
    private Backend backend;
    private FinoMATM screen;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        screen = Robolectric.buildActivity(FinoMATM.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Gives an empty string until any alert has shown, so until() can poll with it before a dialog
     * exists.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Picks the type, types the amount, presses proceed and confirms; returns the SDK screen's start. */
    private IntentForResult confirm(int type, String amount) throws Exception {
        // The type must be chosen first, because proceeding with none only shows "Please select
        // Transaction Type!".
        screen.findViewById(type).performClick();
        // A null amount leaves the field untouched, which is how balance enquiry is confirmed,
        // since its amount field is disabled.
        if (amount != null) {
            ((EditText) screen.findViewById(R.id.npet_amount)).setText(amount);
        }
        screen.findViewById(R.id.npbtn_proceed).performClick();
        // Accepting the dialog leads to the backend request that issues the key. The SDK start
        // comes after that, so the next line polls for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private String requestData(IntentForResult started) {
        // Reads the key of the first transaction the backend holds. Callers use this after a
        // single confirmation, so there is only one.
        String key = backend.fino.transactions.values().iterator().next().responseKey;
        return AES_BC.getInstance().decryptDecode(started.intent.getStringExtra("RequestData"), key);
    }

    @Test
    public void cashWithdrawalEndsInTheTransactionDetails() throws Exception {
        IntentForResult started = confirm(R.id.rb_cw, "500");
        assertEquals(MainTransactionActivity.class.getName(), started.intent.getComponent().getClassName());
        JSONObject request = new JSONObject(requestData(started));
        assertEquals("500", request.getString("Amount"));
        assertEquals("171", request.getString("SERVICEID"));
        // The test is the card device: it answers with a response encrypted under the issued key.
        String key = backend.fino.transactions.get(request.getString("ClientRefID")).responseKey;
        // The device payload carries the fields that appear in the details alert: RRN, CardNo,
        // AvailableBalance and Message.
        String device = new JSONObject().put("RRN", "412345678901").put("CardNo", "XXXXXXXX1234")
                .put("AvailableBalance", "2500.00").put("Message", "Approved").toString();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("ClientResponse", AES_BC.getInstance().encryptEncode(device, key)));
        until(() -> alert().contains("RRN No. : 412345678901"));
        assertTrue(alert().contains("Available Amount : 2500.00\n"));
        assertTrue(alert().contains("Card No. : XXXXXXXX1234\nTransaction Msg : Approved"));
        // Request 0 opens the transaction before the SDK starts. Request 1 is the update sent
        // after the device answers, and its REFNO carries the same ClientRefID.
        Backend.Request update = backend.requests.get(1);
        assertEquals("FNMATM_TransactionUpdate", update.operation);
        assertEquals(request.getString("ClientRefID"), update.get("REFNO"));
    }

    @Test
    public void balanceEnquirySendsZeroAndTheDeviceErrorGoesBackAsFnmtu() throws Exception {
        IntentForResult started = confirm(R.id.rb_be, null);
        // Choosing balance enquiry disables the amount field, and the screen then sends AMT as 0.
        assertFalse(screen.findViewById(R.id.npet_amount).isEnabled());
        assertEquals("0", backend.requests.get(0).get("AMT"));
        assertEquals("172", new JSONObject(requestData(started)).getString("SERVICEID"));
        // The SDK's screen, with no card device attached, answers with its error.
        Activity sdk = Robolectric.buildActivity(MainTransactionActivity.class, started.intent).setup().get();
        // The real SDK activity's result code and intent are passed back unchanged, so the screen
        // handles exactly what that activity returned.
        shadowOf(screen).receiveResult(started.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        until(() -> alert().equals("Balance Enquiry failed: device error 1001"));
        // The device error reaches the backend as RESPARA, a JSON object with the error under
        // ErrorDtls.
        assertEquals("{\"ErrorDtls\":\"1001\"}", backend.requests.get(1).get("RESPARA"));
    }

    @Test
    public void deviceDetailsAreShownWithoutAnUpdate() throws Exception {
        IntentForResult started = confirm(R.id.rb_be, null);
        // DeviceConnectionDtls holds status and details separated by a pipe, and the screen shows
        // them as two labelled lines.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("DeviceConnectionDtls", "Connected|MSR 100"));
        until(() -> alert().equals("Status : Connected\nDetails : MSR 100"));
        // Only the opening request exists, so connection details lead to no transaction update.
        assertEquals(1, backend.requests.size());
    }

    @Test
    public void aResultWithNoDataOrNoKnownExtraGoesBackAsEmptyData() throws Exception {
        // A null result intent is reported as device error "Empty Data".
        shadowOf(screen).receiveResult(confirm(R.id.rb_be, null).intent, Activity.RESULT_OK, null);
        until(() -> alert().equals("Balance Enquiry failed: device error Empty Data"));
        // The second confirmation opens another transaction. Open plus update for each round gives
        // four requests, and the last one carries the same Empty Data error for an intent with no
        // known extra.
        shadowOf(screen).receiveResult(confirm(R.id.rb_be, null).intent, Activity.RESULT_OK, new Intent());
        until(() -> backend.requests.size() == 4);
        assertEquals("{\"ErrorDtls\":\"Empty Data\"}", backend.requests.get(3).get("RESPARA"));
    }

    @Test
    public void aWithdrawalWithoutAnAmountOrATypeIsRefused() {
        // Both refusals happen before any backend call, which the final emptiness check confirms.
        screen.findViewById(R.id.npbtn_proceed).performClick();
        assertEquals("Please select Transaction Type!", alert());
        screen.findViewById(R.id.rb_cw).performClick();
        ((EditText) screen.findViewById(R.id.npet_amount)).setText("0");
        screen.findViewById(R.id.npbtn_proceed).performClick();
        assertEquals("Please enter amount", alert());
        assertTrue(backend.requests.isEmpty());
    }
}
