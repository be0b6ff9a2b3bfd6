package com.solritra.nppmoneytransfer;

import static com.nornenix.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import backend.Backend;
import backend.MoneyTransfer;
import com.allmodulelib.BeansLib.UserDetails;
import com.nornenix.TestSupport;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NPPMTSendTest {
    private static final String MOBILE = "9876543210";
    private Backend backend;
    private MoneyTransfer money;
    private NPPMTSend screen;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        money = backend.money;
        UserDetails.setSmsPin("4321");
        UserDetails.setAddress("Ring Road");
        UserDetails.setPincode("110001");
        screen = Robolectric.buildActivity(NPPMTSend.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private MoneyTransfer.Sender sender(boolean verified, int recipients) {
        MoneyTransfer.Sender s = money.addSender(MOBILE, "Asha Rao", verified);
        for (int i = 0; i < recipients; i++) {
            money.addRecipient(s, "Recipient " + i, "912345678" + i, "Union Bank", "UBIN000" + i, "5000" + i);
        }
        return s;
    }

    private static <T extends View> T in(Object holder, int id) {
        return holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
    }

    private static void type(Object holder, int id, String text) {
        ((TextView) in(holder, id)).setText(text);
    }

    /** Runs the action and waits for the next dialog (not the progress one) that it leads to, or for the condition. */
    private static AlertDialog next(Runnable action, BooleanSupplier or) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        until(() -> or.getAsBoolean() || ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog next(Runnable action) throws Exception {
        return next(action, () -> false);
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private AlertDialog login() throws Exception {
        type(screen, R.id.senderMob, MOBILE);
        return next(() -> in(screen, R.id.btnSubmit).performClick(), () -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
    }

    private RecyclerView list() {
        RecyclerView list = in(screen, R.id.recycler_view_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private AlertDialog transfer(String amount, String pin) throws Exception {
        AlertDialog sheet = next(() -> list().getChildAt(0).performClick());
        type(sheet, R.id.send_amount, amount);
        type(sheet, R.id.smsPin, pin);
        return next(() -> in(sheet, R.id.bottomDialog_send).performClick());
    }

    @Test
    public void registeredSenderShowsDetailsAndRecipientsAndPullRedrawsThem() throws Exception {
        sender(true, 2);
        login();
        assertEquals(View.VISIBLE, in(screen, R.id.senderDetailLayout).getVisibility());
        assertEquals("Asha Rao", ((TextView) in(screen, R.id.sender_name)).getText().toString());
        assertEquals("25000.00", ((TextView) in(screen, R.id.sender_limit)).getText().toString());
        assertEquals(2, list().getAdapter().getItemCount());

        SwipeRefreshLayout pull = in(screen, R.id.swipe_refresh_layout_recycler_view);
        pull.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(pull.isRefreshing());
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void unverifiedSenderGetsOtpAndVerifiesWithIt() throws Exception {
        sender(false, 1);
        login();
        until(() -> money.sms.containsKey(MOBILE));
        assertEquals(View.VISIBLE, in(screen, R.id.senderOTP).getVisibility());
        type(screen, R.id.senderOTP, "000000".equals(money.sms.get(MOBILE)) ? "111111" : "000000");
        assertEquals("Invalid OTP", message(next(() -> in(screen, R.id.btnSubmit).performClick())));

        money.sms.clear();
        in(screen, R.id.resendOTPTxt).performClick();
        until(() -> money.sms.containsKey(MOBILE));
        assertEquals("NPP_ResendCOTP", backend.requests.get(backend.requests.size() - 1).operation);
        type(screen, R.id.senderOTP, money.sms.get(MOBILE));
        in(screen, R.id.btnSubmit).performClick();
        until(() -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
        assertTrue(money.senders.get(MOBILE).verified);
    }

    @Test
    public void unknownSenderRegistersFromTheSheetAndConfirmsTheOtp() throws Exception {
        AlertDialog error = login();
        AlertDialog sheet = next(() -> error.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(MOBILE, ((TextView) in(sheet, R.id.SenderMob)).getText().toString());
        type(sheet, R.id.SenderMob, "98765");
        assertEquals("Kindly Provide 10 Digit Sender Mobile No.", message(next(() -> in(sheet, R.id.bottomDialog_register).performClick())));
        type(sheet, R.id.SenderMob, MOBILE);
        type(sheet, R.id.SenderFName, "Asha");
        type(sheet, R.id.SenderLName, "Rao");
        type(sheet, R.id.SenderAddr3, "Delhi");
        type(sheet, R.id.SenderCity, "Delhi");

        AlertDialog otpSheet = next(() -> in(sheet, R.id.bottomDialog_register).performClick());
        assertEquals("Ring Road", backend.requests.get(backend.requests.size() - 1).get("ADDR1"));
        type(otpSheet, R.id.benOTP, money.sms.get(MOBILE));
        in(otpSheet, R.id.bottomDialog_submit).performClick();
        until(() -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
        assertEquals("Asha Rao", money.senders.get(MOBILE).name);
        // a new sender has no recipients
        assertEquals(View.VISIBLE, in(screen, R.id.nofound).getVisibility());
    }

    @Test
    public void enrolmentWithoutOtpLogsInFromTheSuccessDialog() throws Exception {
        money.enrolOtp = false;
        AlertDialog error = login();
        AlertDialog sheet = next(() -> error.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        for (int id : new int[] {R.id.SenderFName, R.id.SenderLName, R.id.SenderAddr3, R.id.SenderCity}) {
            type(sheet, id, "Delhi");
        }
        AlertDialog success = next(() -> in(sheet, R.id.bottomDialog_register).performClick());
        assertEquals("Sender registered successfully", message(success));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void transferShowsTheChargeThenLowersLimitAndBalance() throws Exception {
        sender(true, 1);
        login();
        assertEquals("Kindly Check SMS Pin", message(transfer("1000", "1111")));
        AlertDialog confirm = transfer("1000", "4321");
        assertTrue(message(confirm).endsWith("TrnMode : IMPS\nCharge : 10.00"));
        AlertDialog done = next(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("Transaction successful, Ref No. TR1", message(done));
        assertEquals("24000.00", ((TextView) in(screen, R.id.sender_limit)).getText().toString());
        assertEquals("8990.00", UserDetails.getBalance());
        assertEquals(8990, money.balance, 0.001);
    }

    @Test
    public void chargeOverTheSendersLimitIsRefused() throws Exception {
        sender(true, 1).limit = 500;
        login();
        assertEquals("Amount must be between 1 and the sender's limit of 500.00", message(transfer("1000", "4321")));
        assertTrue(money.transfers.isEmpty());
    }

    @Test
    public void addedRecipientShowsInTheReloadedList() throws Exception {
        sender(true, 0);
        login();
        assertEquals(View.VISIBLE, in(screen, R.id.nofound).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.action_add_beneficiary);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        NPPAddRecipient add = Robolectric.buildActivity(NPPAddRecipient.class, intent).setup().get();
        type(add, R.id.recipient_name, "Kiran & Co");
        type(add, R.id.recipient_mobile, "9123456789");
        type(add, R.id.recipient_bank, "Union Bank");
        type(add, R.id.recipient_ifsc, "UBIN0001");
        type(add, R.id.recipient_acno, "123456");
        add.findViewById(R.id.recipient_submit).performClick();
        until(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        until(() -> in(screen, R.id.swipe_refresh_layout_recycler_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, in(screen, R.id.nofound).getVisibility());
        assertEquals("Kiran & Co - 9123456789", ((TextView) list().getChildAt(0).findViewById(R.id.row_name)).getText().toString());
    }

    @Test
    public void recipientIsDeletedWithTheOtpSentAfterAWrongOne() throws Exception {
        MoneyTransfer.Sender s = sender(true, 2);
        login();
        AlertDialog otpSheet = next(() -> list().getChildAt(0).findViewById(R.id.row_delete).performClick());
        String otp = money.sms.get(MOBILE);
        type(otpSheet, R.id.benOTP, "000000".equals(otp) ? "111111" : "000000");
        assertEquals("Invalid OTP", message(next(() -> in(otpSheet, R.id.bottomDialog_submit).performClick())));

        money.sms.clear();
        in(otpSheet, R.id.resendDBOTPTxt).performClick();
        until(() -> money.sms.containsKey(MOBILE));
        type(otpSheet, R.id.benOTP, money.sms.get(MOBILE));
        assertEquals("Beneficiary Deleted Successfully", message(next(() -> in(otpSheet, R.id.bottomDialog_submit).performClick())));
        assertEquals(1, s.recipients.size());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Recipient 1 - 9123456781", ((TextView) list().getChildAt(0).findViewById(R.id.row_name)).getText().toString());
    }

    @Test
    public void transferCarriesTheLocationFixWhenTheSenderNeedsIt() throws Exception {
        sender(true, 1).location = 1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        login();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.2);
        fix.setAccuracy(5);
        shadowOf(manager).simulateLocation(fix);
        AlertDialog confirm = transfer("100", "4321");
        next(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Backend.Request sent = money.transfers.get(0).request;
        assertEquals("28.61", sent.get("LAT"));
        assertEquals("77.2", sent.get("LONG"));
    }
}
