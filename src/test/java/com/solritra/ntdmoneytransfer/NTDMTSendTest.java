/*
 * Robolectric tests that drive the NTDMTSend screen against a loopback Backend and check both what
 * the screen shows and what the server received. Each test first seeds the backend's
 * money-transfer state (senders, recipients, limits, handler overrides), then drives the screen
 * and its dialogs through the driver helpers. Where a reply arrives asynchronously, the test waits
 * with until rather than asserting at once. The backend's requests list, oldest first, is shared
 * by all steps and is read to check which operation the screen sent and in what order.
 */
package com.solritra.ntdmoneytransfer;

import static com.nornenix.TestSupport.until;
import static com.solritra.MoneyTransferDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import backend.Backend;
import backend.MoneyTransfer;
import com.allmodulelib.BeansLib.UserDetails;
import com.nornenix.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NTDMTSendTest {
    private Backend backend;
    private MoneyTransfer money;
    /**
     * Rebuilt in setUp for every test, after the backend it talks to has been started.
     */
    private NTDMTSend screen;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // Shortcut to the backend's money-transfer state, which tests seed before acting and
        // inspect afterwards.
        money = backend.money;
        screen = Robolectric.buildActivity(NTDMTSend.class).setup().get();
    }

    @After
    public void tearDown() {
        // Backend.stop calls server.stop(0), which shuts the HTTP server down without waiting for
        // exchanges still open.
        backend.stop();
    }

    /**
     * Requests are appended as they are served, so the last element is the newest; with no request
     * logged, size() - 1 is -1 and get throws.
     */
    private String lastOperation() {
        return backend.requests.get(backend.requests.size() - 1).operation;
    }

    @Test
    public void registeredSenderShowsDetailsAndRecipientsAndPullReloadsThem() throws Exception {
        MoneyTransfer.Sender s = sender(money, true, 2);
        // With a verified sender seeded with two recipients, login must fill the sender card and
        // two list rows.
        login(screen);
        assertEquals("NTD_CustomerLogin", lastOperation());
        assertEquals("Asha Rao", text(screen, R.id.sender_name));
        assertEquals("25000.00", text(screen, R.id.sender_limit));
        assertEquals(2, list(screen).getAdapter().getItemCount());
        money.addRecipient(s, "Kiran", "9123456789", "Union Bank", "UBIN0009", "70009");
        // The count is taken before the pull, so requests.get(sent) is the first request the pull
        // causes; with 5 requests logged, index 5 is the pull's.
        int sent = backend.requests.size();
        assertFalse(pull(screen).isRefreshing());
        until(() -> list(screen).getAdapter().getItemCount() == 3);
        assertEquals("NTD_CustomerLogin", backend.requests.get(sent).operation);
        // The adapter count alone does not prove the rows were laid out, so the child views are
        // counted too.
        assertEquals(3, list(screen).getChildCount());
    }

    @Test
    public void unverifiedSenderVerifiesWithTheResentOtp() throws Exception {
        sender(money, false, 0);
        login(screen);
        until(() -> money.sms.containsKey(MOBILE));
        assertEquals(View.VISIBLE, in(screen, R.id.senderOTP).getVisibility());
        // The typed code always differs from the one sent: "111111" if the SMS held "000000", else
        // "000000", so the submit must fail with Invalid OTP.
        type(screen, R.id.senderOTP, "000000".equals(money.sms.get(MOBILE)) ? "111111" : "000000");
        assertEquals("Invalid OTP", message(next(() -> in(screen, R.id.btnSubmit).performClick())));

        // Clearing sms makes the next wait end only when the resent code arrives, not on the stale
        // first one.
        money.sms.clear();
        in(screen, R.id.resendOTPTxt).performClick();
        until(() -> money.sms.containsKey(MOBILE));
        assertEquals("NTD_ResendCOTP", lastOperation());
        type(screen, R.id.senderOTP, money.sms.get(MOBILE));
        in(screen, R.id.btnSubmit).performClick();
        until(() -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
        // Verification is checked on the server's sender record as well as on the now visible
        // detail layout.
        assertTrue(money.senders.get(MOBILE).verified);
    }

    @Test
    public void unknownSenderRegistersFromTheSheetAndConfirmsTheOtp() throws Exception {
        // No sender is seeded, so login ends in an error dialog whose positive button opens the
        // registration sheet.
        AlertDialog error = login(screen);
        AlertDialog sheet = next(() -> error.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(MOBILE, text(sheet, R.id.SenderMob));
        assertEquals("Kindly Provide Sender Name", message(next(() -> in(sheet, R.id.bottomDialog_register).performClick())));
        type(sheet, R.id.SenderFName, "Asha");
        type(sheet, R.id.SenderLName, "Rao");
        type(sheet, R.id.SenderAddr3, "Delhi");

        AlertDialog otpSheet = next(() -> in(sheet, R.id.bottomDialog_register).performClick());
        assertEquals("NTD_CustomerEnroll", lastOperation());
        type(otpSheet, R.id.benOTP, money.sms.get(MOBILE));
        in(otpSheet, R.id.bottomDialog_submit).performClick();
        until(() -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
        assertEquals("Asha Rao", money.senders.get(MOBILE).name);
        // A freshly enrolled sender has no recipients, so the empty-list view must show.
        assertEquals(View.VISIBLE, in(screen, R.id.nofound).getVisibility());
    }

    @Test
    public void refusedEnrolmentShowsTheReasonAndAnAcceptedOneLogsInFromTheSuccessDialog() throws Exception {
        // With enrolOtp off, a successful enrolment goes straight to a success dialog instead of
        // an OTP sheet.
        money.enrolOtp = false;
        AlertDialog error = login(screen);
        AlertDialog sheet = next(() -> error.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        type(sheet, R.id.SenderFName, "Asha");
        type(sheet, R.id.SenderLName, "Rao");
        type(sheet, R.id.SenderAddr3, "Delhi");
        // The sender is seeded after the sheet is filled but before the first submit, so that
        // submit meets an existing sender and is refused.
        sender(money, false, 0);
        assertEquals("Sender already registered", message(next(() -> in(sheet, R.id.bottomDialog_register).performClick())));

        // Emptying senders lets a second press of the same, still filled sheet succeed.
        money.senders.clear();
        AlertDialog success = next(() -> in(sheet, R.id.bottomDialog_register).performClick());
        assertEquals("Sender registered successfully", message(success));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
        assertEquals("Asha Rao", text(screen, R.id.sender_name));
    }

    @Test
    public void transferShowsTheChargeThenLowersLimitAndBalance() throws Exception {
        MoneyTransfer.Sender s = sender(money, true, 1);
        login(screen);
        AlertDialog confirm = transfer(screen, "1000", "4321");
        assertTrue(message(confirm).endsWith("TrnMode : IMPS\nCharge : 10.00"));
        AlertDialog done = next(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("Transaction successful, Ref No. TR1", message(done));
        assertEquals(String.valueOf(s.no), money.transfers.get(0).request.get("CNO"));
        assertEquals("NTD_TransactionRequest", money.transfers.get(0).request.operation);
        // The first test shows a limit of 25000.00 after login; only the 1000 amount is taken from
        // it, not the 10.00 charge.
        assertEquals("24000.00", text(screen, R.id.sender_limit));
        assertEquals("8990.00", UserDetails.getBalance());
    }

    @Test
    public void refusedOrFailedChargeShowsTheError() throws Exception {
        // The limit is set before login, so the screen reads 500.00 and refuses the 1000 transfer
        // with the limit in its message.
        sender(money, true, 1).limit = 500;
        login(screen);
        assertEquals("Amount must be between 1 and the sender's limit of 500.00", message(transfer(screen, "1000", "4321")));

        // This replaces the charge handler; Backend.serve catches the thrown exception and answers
        // with status 500, which the screen must turn into common_error.
        backend.on("NTD_GetTransactionCharge", r -> {
            throw new IllegalStateException("server down");
        });
        assertEquals(screen.getString(R.string.common_error), message(transfer(screen, "100", "4321")));
        // Neither the refused nor the failed charge step may go on to record a transfer.
        assertTrue(money.transfers.isEmpty());
    }

    @Test
    public void addedRecipientShowsInTheReloadedList() throws Exception {
        sender(money, true, 0);
        login(screen);
        shadowOf(screen).clickMenuItem(R.id.action_add_beneficiary);
        // Robolectric only records the started activity, so the test builds NTDAddRecipient itself
        // from the captured intent.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NTDAddRecipient.class.getName(), intent.getComponent().getClassName());
        NTDAddRecipient add = Robolectric.buildActivity(NTDAddRecipient.class, intent).setup().get();
        type(add, R.id.recipient_name, "Kiran");
        type(add, R.id.recipient_mobile, "9123456789");
        type(add, R.id.recipient_bank, "Union Bank");
        type(add, R.id.recipient_ifsc, "UBIN0001");
        type(add, R.id.recipient_acno, "123456");
        add.findViewById(R.id.recipient_submit).performClick();
        // The add screen finishes only after its request is handled, so lastOperation can be
        // checked next.
        until(add::isFinishing);
        assertEquals("NTD_AddRecipient", lastOperation());

        // The result is delivered by hand; the screen must react to RESULT_OK by reloading the
        // list, which replaces the empty view with the new row.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        until(() -> in(screen, R.id.swipe_refresh_layout_recycler_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, in(screen, R.id.nofound).getVisibility());
        assertEquals("Kiran - 9123456789", text(list(screen).getChildAt(0), R.id.row_name));
    }

    @Test
    public void recipientIsDeletedWithTheResentOtp() throws Exception {
        MoneyTransfer.Sender s = sender(money, true, 2);
        login(screen);
        AlertDialog otpSheet = next(() -> list(screen).getChildAt(0).findViewById(R.id.row_delete).performClick());
        assertEquals("NTD_DeleteRecipient", lastOperation());
        money.sms.clear();
        // The count is taken before the resend, so the wait below can tell the resend's toast from
        // any shown earlier.
        int toasts = ShadowToast.shownToastCount();
        in(otpSheet, R.id.resendDBOTPTxt).performClick();
        // The OTP is typed once the resend's reply has been handled.
        until(() -> money.sms.containsKey(MOBILE) && ShadowToast.shownToastCount() > toasts);
        assertEquals("NTD_ResendDBOTP", lastOperation());
        type(otpSheet, R.id.benOTP, money.sms.get(MOBILE));
        assertEquals("Beneficiary Deleted Successfully", message(next(() -> in(otpSheet, R.id.bottomDialog_submit).performClick())));
        // The server must drop one of the two recipients, and the reloaded list must show the one
        // that is left.
        assertEquals(1, s.recipients.size());
        assertEquals("Recipient 1 - 9123456781", text(list(screen).getChildAt(0), R.id.row_name));
    }

    @Test
    public void transferCarriesTheLocationFixWhenTheSenderNeedsIt() throws Exception {
        // Setting location to 1 marks this sender as needing a location fix on transfers.
        sender(money, true, 1).location = 1;
        // GPS is switched on before login and the fix is fed after it; the transfer request must
        // then carry that fix in LAT and LONG.
        LocationManager manager = gpsOn(screen);
        login(screen);
        fix(manager);
        AlertDialog confirm = transfer(screen, "100", "4321");
        next(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Backend.Request sent = money.transfers.get(0).request;
        assertEquals("28.61", sent.get("LAT"));
        assertEquals("77.2", sent.get("LONG"));
    }
}
