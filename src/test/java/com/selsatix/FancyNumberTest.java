/*
 * Tests the fancy-number search screen and its report against the backend, which setUp starts with
 * the storage permissions granted and tearDown stops. open() waits for the screen's first
 * automatic search, with no operator code, to list all four numbers. search() types digits and
 * clicks submit, and message() waits past the progress dialog for the dialog that reports the
 * outcome. The tests check the rows a search lists, the report kept from the last search, the
 * messages for no match, no server and a non-XML reply, and the menu and back key.
 */
package com.selsatix;

import static com.nornenix.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.sun.net.httpserver.HttpServer;
import com.allmodulelib.BeansLib.SessionData;
import com.nornenix.BeansLib.AppInfo;
import com.nornenix.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FancyNumberTest {
    /**
     * Created anew for each test in setUp, so its recorded requests and delay start empty.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // The agent granted the storage permissions the screen asks for.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the search; its first search (no operator chosen yet) lists every number of the store. */
    private FancyNumber open() throws Exception {
        FancyNumber screen = Robolectric.buildActivity(FancyNumber.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.last_recharge);
        // The adapter stays null until the first reply is handled, so both the adapter and its
        // four items are checked.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // requests.get(0) is the first request the backend recorded: the automatic search, sent
        // before any operator was chosen.
        assertEquals("", backend.requests.get(0).get("OPRCODE"));
        return screen;
    }

    private RecyclerView search(FancyNumber screen, String digits) {
        ((EditText) screen.findViewById(R.id.pCustomermobile)).setText(digits);
        // The click only starts the request; callers wait with until() for the reply to change the
        // list or show a dialog.
        screen.findViewById(R.id.submit_fancy).performClick();
        return screen.findViewById(R.id.last_recharge);
    }

    /** The message of the dialog that follows the progress dialog. */
    private String message() throws Exception {
        // ProgressDialog is itself an AlertDialog, so the latest dialog is passed over while it is
        // still the progress one.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void searchListsTheOperatorsNumbersThatContainTheDigits() throws Exception {
        RecyclerView list = search(open(), "98");
        // Two rows replace the four of the first search once the "98" reply is handled.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        // Rows exist only after a measure and layout; a 1000 by 1000 area is enough for both
        // items.
        list.layout(0, 0, 1000, 1000);
        assertEquals("9876543210", ((TextView) list.getChildAt(0).findViewById(R.id.fancy_mobile)).getText().toString());
        assertEquals("9898989898", ((TextView) list.getChildAt(1).findViewById(R.id.fancy_mobile)).getText().toString());
        // requests.get(1) is the submitted search, which sends OPRCODE AT where the first search
        // sent an empty code.
        assertEquals("AT", backend.requests.get(1).get("OPRCODE"));
    }

    @Test
    public void theReportShowsTheLastSearchsNumbers() throws Exception {
        RecyclerView found = search(open(), "00001");
        until(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);
        // The report is opened after the search finished and lists only that search's single
        // result.
        FancyNumberReport report = Robolectric.buildActivity(FancyNumberReport.class).setup().get();
        RecyclerView list = report.findViewById(R.id.listfancy);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("9999900001", ((TextView) list.getChildAt(0).findViewById(R.id.report_mobile)).getText().toString());
    }

    @Test
    public void aSearchWithoutMatchOrServerShowsWhy() throws Exception {
        FancyNumber screen = open();
        search(screen, "12121");
        // No number in the store contains 12121, so the search ends in a dialog instead of rows.
        assertEquals("FancyNumber  No fancy number contains 12121", message());
        // Clearing the latest dialog makes message() wait for the next one rather than return the
        // old message.
        ShadowAlertDialog.reset();
        // With the backend stopped the request cannot connect, and the screen shows the
        // checkinternet text.
        backend.stop();
        search(screen, "98");
        assertEquals("FancyNumber  " + screen.getString(R.string.checkinternet), message());
        ShadowAlertDialog.reset();
        HttpServer broken = TestSupport.replying("<html>Service Unavailable</html>");
        // serviceUrl is static, so repointing it sends the next search to the server that answers
        // every request with an HTML page.
        BaseActivity.serviceUrl = TestSupport.url(broken);
        search(screen, "98");
        // That reply cannot be read as a result, so the message joins error_occured and tryAgain
        // with a space.
        assertEquals("FancyNumber  " + screen.getString(R.string.error_occured) + " " + screen.getString(R.string.tryAgain), message());
        broken.stop(0);
    }

    @Test
    public void theOperatorsAreListedBeforeTheStoragePermissionsAreGranted() throws Exception {
        // Denying overrides the grant from setUp; the search still goes out with OPRCODE AT, so it
        // does not wait on the permissions.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView list = search(open(), "98");
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("AT", backend.requests.get(1).get("OPRCODE"));
    }

    @Test
    public void aSubmitWhileTheFirstSearchIsPendingShowsTheSubmittedSearch() throws Exception {
        // Over a slow network the first search is still unanswered when the agent submits.
        backend.delayMillis = 3000;
        FancyNumber screen = Robolectric.buildActivity(FancyNumber.class).setup().get();
        // With each reply held for 3000 ms the backend has recorded nothing yet when the agent
        // submits.
        assertTrue(backend.requests.isEmpty());
        RecyclerView list = search(screen, "98");
        // Two items means the list shows the submitted "98" search rather than the four numbers of
        // the first reply.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void theMenuAndBackKey() throws Exception {
        FancyNumber screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_recharge_status);
        // The status item opens a dialog whose view is an EditText; reset lets message() wait for
        // the status reply dialog that follows.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        ((EditText) shadowOf(ask).getView()).setText("9812345678");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Recharge of 9812345678: SUCCESS, Rs 199 on Airtel", message());

        screen.onBackPressed();
        Intent home = shadowOf(screen).getNextStartedActivity();
        // Back on this screen starts HomePage.
        assertEquals(HomePage.class.getName(), home.getComponent().getClassName());

        // The level is set here so that sign-out is seen to clear it to an empty string along with
        // the session id.
        SessionData.setLevel("3");
        FancyNumberReport report = Robolectric.buildActivity(FancyNumberReport.class).setup().get();
        shadowOf(report).clickMenuItem(R.id.action_signout);
        assertEquals("", AppInfo.getSessionId());
        assertEquals("", SessionData.getLevel());
        assertTrue(report.isFinishing());
        assertEquals(HomePage.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }
}
