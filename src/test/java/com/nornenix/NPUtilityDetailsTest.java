/*
 * Tests the utility bill payment screen against a local test backend whose bills part holds
 * billers, their field lists, master lists and bills. A form is opened either from the category
 * list or directly with serid and sernm extras. Its fields are built at runtime and found by tag:
 * FIELD plus the id for text, spinner plus the id for lists. The tests then verify bills, tick
 * amount options and pay. They read the DATA, AMTLST and alert messages that result.
 */
package com.nornenix;

import static com.nornenix.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import backend.Bills;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NPUtilityDetailsTest {
    private Backend backend;
    private NPUtilityDetails screen;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the biller at this position of the category list and waits for its form. */
    private void open(int position) throws Exception {
        NPUtilityCategory category = Robolectric.buildActivity(NPUtilityCategory.class).setup().get();
        ListView list = (ListView) ((ViewGroup) category.findViewById(android.R.id.content)).getChildAt(0);
        // A null view still runs the list's item click listener for that position and id.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(category).getNextStartedActivity();
        screen = Robolectric.buildActivity(NPUtilityDetails.class, intent).setup().get();
        // The form is ready once its verify or pay button becomes visible.
        until(() -> button(R.id.npverify_btn).getVisibility() == View.VISIBLE
                || button(R.id.nprecharge_btn).getVisibility() == View.VISIBLE);
    }

    private View button(int id) {
        return screen.findViewById(id);
    }

    private <T extends View> T field(String tag) {
        // Built fields have no layout ids, so they are found by tag inside detail_container.
        return screen.findViewById(R.id.detail_container).findViewWithTag(tag);
    }

    private String lastAlert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Fills the electricity form and verifies it, waiting for the bill dialog. */
    private Dialog verifyElectricity(String consumer) throws Exception {
        Spinner circle = field("spinner102");
        // The circle list fills after the form appears. Its three entries are a leading
        // placeholder and two options, so position 1 is the first real circle.
        until(() -> circle.getAdapter().getCount() == 3);
        ((EditText) field("FIELD101")).setText(consumer);
        circle.setSelection(1);
        button(R.id.npverify_btn).performClick();
        // The wait ends on either the bill dialog, recognised by its billername view, or an alert
        // from a refused verify.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.billername) != null || lastAlert().length() > 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensBillerFormBuiltFromFieldList() throws Exception {
        NPHomePage home = Robolectric.buildActivity(NPHomePage.class).setup().get();
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        list.getChildAt(0).performClick();
        assertEquals(NPUtilityCategory.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        open(0);
        assertEquals("Electricity", screen.getSupportActionBar().getTitle());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) field("FIELD101")).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field("FIELD103")).getInputType());
        Spinner circle = field("spinner102");
        until(() -> circle.getAdapter().getCount() == 3);
        assertEquals("North", ((NPUtilityDetails.SpinnerItem) circle.getAdapter().getItem(1)).getLabel());
        assertEquals(View.GONE, button(R.id.nprecharge_btn).getVisibility());
    }

    @Test
    public void verifyShowsBillDialogWithAmountOptions() throws Exception {
        open(0);
        Dialog bill = verifyElectricity("1234567890");
        // DATA joins id|value pairs with $: field 101 holds the consumer number and 102 the circle
        // code N. Field 103 holds 1 at verify and the amount at payment.
        assertEquals("101|1234567890$102|N$103|1", backend.requests.get(backend.requests.size() - 1).get("DATA"));
        assertEquals("Ravi Kumar", ((TextView) bill.findViewById(R.id.customername)).getText().toString());
        assertEquals("450", ((EditText) bill.findViewById(R.id.tvtotalamount)).getText().toString());
        // The bill offers two amount options as checkboxes.
        assertEquals(2, ((RecyclerView) bill.findViewById(R.id.rvchekbox)).getAdapter().getItemCount());
        // A fee typed after the total was cleared counts the total as nothing.
        ((EditText) bill.findViewById(R.id.tvtotalamount)).setText("");
        ((EditText) bill.findViewById(R.id.etamountccf)).setText("10");
        assertEquals("10.0", ((TextView) bill.findViewById(R.id.tvamountafterccf)).getText().toString());
        assertEquals(View.VISIBLE, button(R.id.nprecharge_btn).getVisibility());
    }

    @Test
    public void payFromBillDialogSavesTickedOptionsFirst() throws Exception {
        open(0);
        Dialog bill = verifyElectricity("1234567890");
        RecyclerView options = bill.findViewById(R.id.rvchekbox);
        until(() -> options.getChildCount() == 2);
        options.getChildAt(0).findViewById(R.id.amtcheck).performClick();
        options.getChildAt(1).findViewById(R.id.amtcheck).performClick();
        // Ticking both options sums them into the total: 450 + 120 gives 570.0.
        assertEquals("570.0", ((EditText) bill.findViewById(R.id.tvtotalamount)).getText().toString());
        bill.findViewById(R.id.button4).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).contains("Consumer Number:1234567890"));
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).endsWith("Amount:570.0"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> lastAlert().contains("paid"));
        assertEquals("Bill of Rs 570.00 paid for Ravi Kumar, ref BP2", lastAlert());
        // The second-to-last request saves the ticked amounts as AMTLST before the payment. The
        // payment's DATA then carries 570.0 in field 103.
        assertEquals("450,120", backend.requests.get(backend.requests.size() - 2).get("AMTLST"));
        assertEquals("101|1234567890$102|N$103|570.0", backend.requests.get(backend.requests.size() - 1).get("DATA"));
    }

    @Test
    public void twoListFieldsEachGetTheirOwnMasterList() throws Exception {
        // Registers a gas biller with two list fields, so each spinner must be filled from its own
        // master list.
        backend.bills.billers.put("14", new Bills.Biller("Gas", false,
                new Bills.Field("401", "Area", "Choice", 0, 1, 0, 1),
                new Bills.Field("402", "Cylinder", "Master", 0, 1, 0, 1),
                new Bills.Field("403", "Amount", "Numeric", 7, 0, 1, 1)));
        backend.bills.masters.put("401", List.of(new String[] {"East", "E"}, new String[] {"West", "W"}));
        backend.bills.masters.put("402", List.of(new String[] {"14.2 kg", "C14"}, new String[] {"5 kg", "C5"}, new String[] {"19 kg", "C19"}));
        // The bill is keyed by service id and the chosen codes, so only West with the 5 kg
        // cylinder matches it.
        backend.bills.bills.put("14:W|C5", new Bills.Bill("Mohan Das", "GB-1", "01-05-2024", "May 2024", "10-05-2024", "410"));
        Intent intent = new Intent().putExtra("serid", "14").putExtra("sernm", "Gas");
        screen = Robolectric.buildActivity(NPUtilityDetails.class, intent).setup().get();
        until(() -> button(R.id.nprecharge_btn).getVisibility() == View.VISIBLE);
        Spinner area = field("spinner401");
        Spinner cylinder = field("spinner402");
        // Each spinner shows its masters plus one leading entry: 2 areas give 3, and 3 cylinders
        // give 4.
        until(() -> area.getAdapter().getCount() == 3 && cylinder.getAdapter().getCount() == 4);
        // Position 2 picks the second master of each list: West (W) and 5 kg (C5).
        area.setSelection(2);
        cylinder.setSelection(2);
        ((EditText) field("FIELD403")).setText("410");
        button(R.id.nprecharge_btn).performClick();
        until(() -> lastAlert().contains("paid"));
        assertEquals("401|W$402|C5$403|410", backend.requests.get(backend.requests.size() - 1).get("DATA"));
    }

    @Test
    public void verifyWithoutOptionsFillsAmountThenPays() throws Exception {
        // Biller 1 has no amount options, so verify shows the bill in an alert and fills the
        // amount field itself.
        open(1);
        ((EditText) field("FIELD201")).setText("W1001");
        button(R.id.npverify_btn).performClick();
        until(() -> lastAlert().contains("Anil Rao"));
        assertTrue(lastAlert().contains("Customer Name : Anil Rao"));
        assertEquals("180", ((EditText) field("FIELD202")).getText().toString());
        button(R.id.nprecharge_btn).performClick();
        until(() -> lastAlert().contains("paid"));
        assertEquals("Bill of Rs 180.00 paid for Anil Rao, ref BP2", lastAlert());
    }

    @Test
    public void directPaymentThenSecondPaymentRefused() throws Exception {
        open(2);
        assertEquals(View.GONE, button(R.id.npverify_btn).getVisibility());
        // The same account is paid twice. The first payment succeeds with ref BP1, and the second
        // is refused naming that reference.
        for (String expected : new String[] {"Bill of Rs 999.00 paid for Sita Verma, ref BP1", "Bill already paid, ref BP1"}) {
            ((EditText) field("FIELD301")).setText("BB2001");
            ((EditText) field("FIELD302")).setText("999");
            button(R.id.nprecharge_btn).performClick();
            until(() -> lastAlert().equals(expected));
        }
    }

    @Test
    public void emptyMandatoryFieldIsRefused() throws Exception {
        open(2);
        ((EditText) field("FIELD302")).setText("999");
        int sent = backend.requests.size();
        button(R.id.nprecharge_btn).performClick();
        // The error text comes from the empty field's label, and no request goes out.
        assertEquals("Enter Account Number", String.valueOf(((EditText) field("FIELD301")).getError()));
        assertEquals(sent, backend.requests.size());
    }

    @Test
    public void verifyRefusedWithoutCircleOrForUnknownCustomer() throws Exception {
        open(0);
        Spinner circle = field("spinner102");
        // The wait also needs a child view, because the error is set on the spinner's selected
        // view.
        until(() -> circle.getAdapter().getCount() == 3 && circle.getChildCount() > 0);
        ((EditText) field("FIELD101")).setText("1234567890");
        int sent = backend.requests.size();
        button(R.id.npverify_btn).performClick();
        assertEquals("Please Select Circle", String.valueOf(((TextView) circle.getChildAt(0)).getError()));
        assertEquals(sent, backend.requests.size());
        // Consumer 999 has no bill, so verify ends in an alert and the pay button stays hidden.
        verifyElectricity("999");
        assertEquals("No bill found for the entered details", lastAlert());
        assertEquals(View.GONE, button(R.id.nprecharge_btn).getVisibility());
    }
}
