package com.solritra;

import static com.nornenix.TestSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import backend.MoneyTransfer;
import com.solritra.nppmoneytransfer.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the money-transfer screens (NPP and NTD show the same views) as an agent does. */
public final class MoneyTransferDriver {
    public static final String MOBILE = "9876543210";

    private MoneyTransferDriver() {
    }

    public static MoneyTransfer.Sender sender(MoneyTransfer money, boolean verified, int recipients) {
        MoneyTransfer.Sender s = money.addSender(MOBILE, "Asha Rao", verified);
        for (int i = 0; i < recipients; i++) {
            money.addRecipient(s, "Recipient " + i, "912345678" + i, "Union Bank", "UBIN000" + i, "5000" + i);
        }
        return s;
    }

    public static <T extends View> T in(Object holder, int id) {
        return holder instanceof Activity ? ((Activity) holder).findViewById(id)
                : holder instanceof View ? ((View) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
    }

    public static void type(Object holder, int id, String text) {
        ((TextView) in(holder, id)).setText(text);
    }

    public static String text(Object holder, int id) {
        return ((TextView) in(holder, id)).getText().toString();
    }

    /** Runs the action and waits for the next dialog (not the progress one) that it leads to, or for the condition. */
    public static AlertDialog next(Runnable action, BooleanSupplier or) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        until(() -> or.getAsBoolean() || ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static AlertDialog next(Runnable action) throws Exception {
        return next(action, () -> false);
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types the sender's mobile and submits it; returns the dialog shown, if any, once the reply is handled. */
    public static AlertDialog login(Activity screen) throws Exception {
        type(screen, R.id.senderMob, MOBILE);
        return next(() -> in(screen, R.id.btnSubmit).performClick(), () -> in(screen, R.id.senderDetailLayout).getVisibility() == View.VISIBLE);
    }

    /** The recipient list, laid out so that its rows exist. */
    public static RecyclerView list(Activity screen) {
        RecyclerView list = in(screen, R.id.recycler_view_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Picks the first recipient, enters amount and pin and sends: returns the charge's confirmation or the error. */
    public static AlertDialog transfer(Activity screen, String amount, String pin) throws Exception {
        AlertDialog sheet = next(() -> list(screen).getChildAt(0).performClick());
        type(sheet, R.id.send_amount, amount);
        type(sheet, R.id.smsPin, pin);
        return next(() -> in(sheet, R.id.bottomDialog_send).performClick());
    }

    /** Pulls the list down as a finger does and lets the screen's refresh run; returns the pull view. */
    public static SwipeRefreshLayout pull(Activity screen) throws Exception {
        SwipeRefreshLayout pull = in(screen, R.id.swipe_refresh_layout_recycler_view);
        pull.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return pull;
    }

    /** Grants the location permission and turns GPS on; returns the location manager. */
    public static LocationManager gpsOn(Activity screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** The GPS delivers a fix at 28.61, 77.2. */
    public static void fix(LocationManager manager) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.2);
        fix.setAccuracy(5);
        shadowOf(manager).simulateLocation(fix);
    }
}
