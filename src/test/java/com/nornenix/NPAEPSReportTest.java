/*
 * Tests the AEPS report screen against a local test backend. The test stores transactions on the
 * server and presses search. It then builds the list activity from the intent the report started
 * and inspects its rows. PrintManager is shadowed by Printer, which records job names, so the
 * receipt test can see exactly when a print is handed over. Other tests cover a reply with a
 * refusal message and an empty HTTP reply. Each stored row is dated with the text the report shows
 * as its start date.
 */
package com.nornenix;

import static com.nornenix.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.nornenix.BeansLib.AppInfo;
import com.sun.net.httpserver.HttpServer;
import com.nornenix.adpter.TransactionAdapter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NPAEPSReportTest.Printer.class)
public class NPAEPSReportTest {
    /** The print framework as far as the receipt reaches it: the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static and shared by every shadow instance, so setUp clears it before each test.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No print job is created. The shadow only records the job name.
            return null;
        }
    }

    private Backend backend;
    private NPAEPSReport report;
    private String today;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        report = Robolectric.buildActivity(NPAEPSReport.class).setup().get();
        // This text is reused as each stored transaction's date, and the search sends the same
        // value as FDT, so stored rows fall inside the searched range.
        today = ((TextView) report.findViewById(R.id.setwalletFromdate)).getText().toString();
        Printer.jobs.clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A transaction held by the server, dated today. */
    private void store(String id, String type, String status, String ccf) throws Exception {
        // The bank reference is built from the id (T1 gives BRT1), so rows can be told apart. The
        // CCF added to AMT gives the receipt total.
        backend.fino.aepsTransactions.add(new JSONObject().put("TRNID", id).put("TRNDATE", today + " 10:15:00")
                .put("TRNTYP", type).put("UIDVID", "XXXXXXXX9012").put("CMOBNO", "9876543210").put("BKNM", "State Bank")
                .put("AMT", "100").put("BRNO", "BR" + id).put("STATUS", status).put("FRNM", "Shop One")
                .put("CCF", ccf).put("ABL", "900.00"));
    }

    /** Searches and opens the list that the report starts. */
    private RecyclerView search() throws Exception {
        report.findViewById(R.id.btn_walletreport).performClick();
        // The list activity is started only once the backend has replied, hence the polling.
        until(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals("aeps", next.getStringExtra("page_type"));
        NPAepsrptlist list = Robolectric.buildActivity(NPAepsrptlist.class, next).setup().visible().get();
        // The list activity sets its RecyclerView as the whole content, so it is the first child
        // of android.R.id.content.
        return (RecyclerView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheMatchingTransactions() throws Exception {
        store("T1", "Cash Withdrawal", "Success", "5");
        store("T2", "Cash Withdrawal", "Failed", "5");
        store("T3", "Balance Enquiry", "Success", "0");
        ((Spinner) report.findViewById(R.id.sp_trntype)).setSelection(1);
        RecyclerView rows = search();
        assertEquals("-1", backend.requests.get(0).get("ST"));
        assertEquals("1", backend.requests.get(0).get("TT"));
        assertEquals(today, backend.requests.get(0).get("FDT"));
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("T1", text(first, R.id.txt_trnid));
        assertEquals("BRT1", text(first, R.id.txt_bankrefno));
        assertEquals("XXXXXXXX9012", text(first, R.id.txt_uid));
        // The show button is visible on the successful row and gone on the failed one.
        assertEquals(View.VISIBLE, first.findViewById(R.id.npbtn_show).getVisibility());
        assertEquals("Failed", text(rows.getChildAt(1), R.id.txt_stdiscription));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.npbtn_show).getVisibility());
    }

    @Test
    public void theReceiptIsPrintedOnceItsPageHasLoaded() throws Exception {
        store("T9", "Cash Withdrawal", "Success", "12");
        RecyclerView rows = search();
        rows.getChildAt(0).findViewById(R.id.npbtn_show).performClick();
        // The adapter keeps its receipt WebView in a private field. It is read by reflection to
        // reach the loaded HTML and to check that it is cleared after printing.
        Field kept = TransactionAdapter.class.getDeclaredField("webView");
        kept.setAccessible(true);
        WebView page = (WebView) kept.get(rows.getAdapter());
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("file:///android_asset/images/aeps_logo.png"));
        assertTrue(html.contains("<td id=\"txtMember\" colspan=\"1\">Shop One</td>"));
        // The total is AMT plus CCF, 100 + 12, written as a double: 112.0.
        assertTrue(html.contains("<td id=\"txtTotalAmount\">112.0</td>"));
        // Nothing is printed while the page is still loading.
        assertTrue(Printer.jobs.isEmpty());
        // The test finishes the load itself through the page's client, which hands the page to the
        // print manager as a job named Document.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals(List.of("Document"), Printer.jobs);
        // The adapter drops its WebView once the job is handed over.
        assertNull(kept.get(rows.getAdapter()));
    }

    @Test
    public void aReportWithStcodeOneShowsTheServersMessage() throws Exception {
        // With nothing stored, the server replies with its message and the report shows it instead
        // of starting the list.
        report.findViewById(R.id.btn_walletreport).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No transactions found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void anEmptyReplyHidesTheProgressAndShowsTheError() throws Exception {
        // A server that answers with an empty body becomes the base URL for this test. It is
        // stopped once the error is visible.
        HttpServer broken = TestSupport.replying("");
        AppInfo.setBaseUrl(TestSupport.url(broken));
        report.findViewById(R.id.btn_walletreport).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait must skip it to reach the error
        // alert.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        broken.stop(0);
        assertEquals(report.getString(R.string.nperror_occured),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The progress dialog must be dismissed on this error path, not just covered by the alert.
        assertFalse(report.getProgressDialog().isShowing());
    }
}
