/*
 * Runs the money-transfer screen: the user enters a sender mobile number, and the server's
 * customer-login reply opens that sender's details and recipient list, asks for an OTP, or leads
 * to a registration form. Each server call wraps a RequestFactory string with
 * basePage.buildSoapEnvelope, hands the bytes to a request chain for DMRService.asmx, cuts the
 * JSON object out of the reply and branches on MRRESP.STCODE. Three views inflated once in
 * onCreate are reused by bottom dialogs for sending money, registering a sender and entering an
 * OTP. The fields otpStage and rstatus record which step the shared buttons and OTP dialog belong
 * to. A transfer runs a charge lookup, then a confirmation, then sendMoney for the selected
 * beneficiary.
 */
package com.solritra.nppmoneytransfer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.allmodulelib.AdapterLib.StateSpinnerAdapter;
import com.allmodulelib.AppConstants;
import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.allmodulelib.BeansLib.StateItem;
import com.allmodulelib.BeansLib.UserDetails;
import com.allmodulelib.HelperLib.DatabaseHelper;
import com.allmodulelib.RequestFactory;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.android.gms.location.LocationRequest;
import com.solritra.nppmoneytransfer.Beans.Beneficiary;
import com.solritra.nppmoneytransfer.Interface.TransferEventListener;
import com.solritra.nppmoneytransfer.adapter.BeneficiaryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Location callbacks come from the base activity and beneficiary callbacks come through
 * TransferEventListener. The adapter built in setupRecycler is given this activity, so the
 * activity's fields (beneficiaries, beneficiary, refno, rstatus) are shared by the dialogs, the
 * network replies and those callbacks. Everything runs on the screen's own instance, and there is
 * no saved-state handling here, so a recreated activity starts again at the mobile-number step.
 */
public class NPPMTSend extends com.akhgupta.easylocation.EasyLocationAppCompatActivity
        implements TransferEventListener {

    LoadingButton submitButton;
    EditText senderMobileInput;
    private View registrationView;
    private View sendDetailView;
    View dbOtpView;
    BasePage basePage;
    /**
     * Sender preferences. In this class only loginCustomer writes them, through saveSender. The
     * IMPS and NEFT flags, the location flag and the customer number are read back from them
     * before transfers, charge lookups, deletion-OTP calls and location requests.
     */
    private SenderPreferences prefs;
    NPPBasePage nppPage;

    /**
     * Step of the main submit button. At 0 the next submit logs the sender in. loginCustomer sets
     * 1 after a successful login and 2 when the server answers STCODE 3, which means an OTP is
     * needed. At 2 the next submit verifies the typed OTP. Login failures and exceptions reset it
     * to 0. Only stages 0 and 2 start a request from the submit button.
     */
    private int otpStage = 0;

    String tag = NPPMTSend.class.getSimpleName();

    private LinearLayout senderInputLayout, senderDetailLayout;
    private TextView senderNameView, senderMobileView, senderLimitView, noRecordView;
    private TextView resendOtpView;

    private SwipeRefreshLayout refreshLayout;
    private BeneficiaryAdapter beneficiaryAdapter;

    private com.github.javiersantos.bottomdialogs.BottomDialog sendExpenseDialog;
    com.github.javiersantos.bottomdialogs.BottomDialog addCustomerDialog;
    com.github.javiersantos.bottomdialogs.BottomDialog dmrOTPDilog;

    /**
     * Recipients of the current sender, handed to the adapter through setItems. loginCustomer only
     * appends to this list. The deletion reply, onBeneficiaryAdded and onBeneficiaryDeleteResult
     * clear it and refill it from the server's data before updating the adapter.
     */
    private ArrayList<Beneficiary> beneficiaries;
    /**
     * Recipient picked in onBeneficiarySelected. The charge lookup and the transfer request both
     * read its id. The send dialog's cancel button sets it to null, and a send is only reachable
     * again through a new selection that sets it.
     */
    Beneficiary beneficiary;

    ArrayList<StateItem> states;

    Spinner spin_state;

    EditText sendMNo, sendFname, sendLname, sendadd1, sendadd2, sendadd3, sendpin, sendcity;
    private RadioButton radNEFT, radIMPS;
    private EditText smsPin;
    private TextView tvName, tvAcNo, tvDBOTP;

    private EditText senderOTP;
    private EditText length;
    /**
     * Reference handed over by onBeneficiaryDeleteResult. It goes with the deletion OTP on submit
     * (NSDBOTP) and on resend (NRDBOTP), so it must be set before the deletion OTP dialog is used.
     */
    private String refno;
    /**
     * Charge text from the last successful NPP_GetTransactionCharge reply, shown in the
     * confirmation message. It is set back to "" when the charge lookup answers with a non-zero
     * STCODE.
     */
    String charge = "";

    /**
     * Counter passed to the adapter on each swipe refresh. It cycles through 1 to 5 (see the
     * refresh listener in setupRecycler).
     */
    private int refreshCount = 0;
    /**
     * While true, onCreateOptionsMenu hides every menu item, so the add-beneficiary action is
     * unavailable until a login succeeds and sets this to false.
     */
    private boolean isHidden = true;

    private EditText etAmount;
    /**
     * Last reported latitude, longitude and accuracy, kept as text. They stay empty until
     * onLocationReceived runs once. sendMoney refuses to send when the location flag is 1 and all
     * three are still empty. The charge lookup always sends empty strings in their place.
     */
    private String lng = "", lat = "", acc = "";

    private com.akhgupta.easylocation.EasyLocationRequest locHelper;

    /**
     * Owner of the shared OTP dialog. 1 means the OTP verifies a newly enrolled customer. 2 is set
     * for a beneficiary deletion, and 0 for neither. The dialog's submit and resend handlers test
     * only for 1, so 0 and 2 both take the deletion requests.
     */
    int rstatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null and the
        // listeners attached afterwards fail.
        setContentView(R.layout.npp_mt_sendmoney);

        submitButton = findViewById(R.id.btnSubmit);
        senderMobileInput = findViewById(R.id.senderMob);
        senderInputLayout = findViewById(R.id.senderInputLayout);
        senderDetailLayout = findViewById(R.id.senderDetailLayout);
        refreshLayout = findViewById(R.id.swipe_refresh_layout_recycler_view);
        senderNameView = findViewById(R.id.sender_name);
        senderMobileView = findViewById(R.id.sender_mobile);
        senderLimitView = findViewById(R.id.sender_limit);
        noRecordView = findViewById(R.id.nofound);
        senderOTP = findViewById(R.id.senderOTP);
        resendOtpView = findViewById(R.id.resendOTPTxt);

        // Helpers and the state list are created before the dialog views below, because the
        // registration spinner is filled from states during onCreate.
        basePage = new BasePage();
        prefs = new SenderPreferences(this);

        beneficiaries = new ArrayList<>();
        nppPage = new NPPBasePage();
        // States are read from the local database table. The registration spinner shows this list,
        // and the enroll request later picks the state by spinner position from the same list, so
        // the two must keep the same order.
        states = basePage.getStateList(NPPMTSend.this, DatabaseHelper.STATE_TABLE);

        // High-accuracy updates at a 6 s interval (6 * 1000 ms). The builder falls back to the
        // last known location after 3000 ms. The resulting locHelper is used only when the
        // sender's location flag is 1: after login, on a denied permission and on a disabled
        // provider.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(6 * 1000);

        com.akhgupta.easylocation.EasyLocationRequestBuilder factory = new com.akhgupta.easylocation.EasyLocationRequestBuilder();
        factory.setLocationRequest(locationRequest);
        factory.setFallBackToLastLocationTime(3000L);
        factory.setLocationPermissionDialogTitle(getString(R.string.location_permission_dialog_title));
        factory.setLocationPermissionDialogMessage("For The Transaction This Permission Needed");
        factory.setLocationPermissionDialogNegativeButtonText("Cancel");
        factory.setLocationPermissionDialogPositiveButtonText("Go");

        factory.setLocationSettingsDialogTitle(getString(R.string.location_services_off));
        factory.setLocationSettingsDialogMessage(getString(R.string.open_location_settings));
        locHelper = factory.build();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty mobile number stops here with an error and the button never enters its
                // loading state. Both tests are true only for the empty string.
                String senderMNo = senderMobileInput.getText().toString();
                if (senderMNo.isEmpty() || senderMNo.equals("")) {
                    nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Mobile No.");
                } else {
                    submitButton.startLoading();
                    // At stage 0 the typed number goes to loginCustomer. At stage 2 the OTP shown
                    // after an STCODE 3 login is verified with NVC / NPP_VerifyCustomer, using the
                    // number still in senderMobileInput.
                    if (otpStage == 0) {
                        loginCustomer(senderMNo);
                    }
                    else if (otpStage == 2) {
                        // An empty OTP ends the loading animation with a failure instead of
                        // sending a request.
                        if (senderOTP.getText().toString().length() == 0) {
                            nppPage.showError(NPPMTSend.this, "Kindly Provide OTP");
                            submitButton.loadingFailed();
                        } else {
                            String request = RequestFactory.otpRequest("NVC", senderMobileInput.getText().toString(), senderOTP.getText().toString());
                            String soapRequest = basePage.buildSoapEnvelope(request, "NPP_VerifyCustomer");
                            AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                                    .w("application/soap+xml")
                                    .u(soapRequest.getBytes())
                                    .z("NPP_VerifyCustomer")
                                    .y(Priority.HIGH)
                                    .v()
                                    .p(new StringRequestListener() {
                                        @Override
                                        public void onResponse(String response) {
                                            Log.d(tag, response);
                                            if (!response.isEmpty()) {
                                                try {
                                                    // The progress dialog is closed on every reply path
                                                    // of this request, even though this path did not
                                                    // open one.
                                                    BasePage.closeProgressDialog();
                                                    submitButton.loadingSuccessful();
                                                    // The button shows success, then goes back to its
                                                    // idle state after 2000 ms so it can be pressed
                                                    // again.
                                                    submitButton.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            submitButton.reset();
                                                        }
                                                    }, 2000);
                                                    // The JSON object is taken from the first "{" to the
                                                    // last "}" inclusive. For a reply such as
                                                    // <r>{"MRRESP":{"STCODE":0}}</r> this yields
                                                    // {"MRRESP":{"STCODE":0}}. A reply with no brace
                                                    // makes indexOf return -1, the substring throws, and
                                                    // the catch below shows the common error.
                                                    String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                                    JSONObject jo = new JSONObject(result);

                                                    JSONObject obj1 = jo.getJSONObject("MRRESP");

                                                    // On success the OTP input and its resend link are
                                                    // hidden and the sender is logged in again. That
                                                    // call moves otpStage from 2 to 1 when it succeeds.
                                                    // Any other STCODE shows the server's STMSG and
                                                    // leaves stage 2 in place, so the user can retype
                                                    // the OTP.
                                                    if (obj1.getInt("STCODE") == 0) {
                                                        nppPage.showSuccess(NPPMTSend.this, obj1.getString("STMSG"));
                                                        senderOTP.setVisibility(View.GONE);
                                                        resendOtpView.setVisibility(View.GONE);
                                                        loginCustomer(senderMobileInput.getText().toString());
                                                    } else {
                                                        nppPage.showError(NPPMTSend.this, obj1.getString("STMSG"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                                    BasePage.closeProgressDialog();
                                                }
                                            } else {
                                                nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                                BasePage.closeProgressDialog();
                                            }
                                        }

                                        @Override
                                        public void onError(ANError anError) {
                                            // When b() is non-zero, b(), a() and c() are all
                                            // logged; otherwise only c() is logged. Either way the
                                            // progress dialog closes and the button shows failure,
                                            // so the user can retry.
                                            if (anError.b() != 0) {
                                                Log.d(tag, "onError errorCode : " + anError.b());
                                                Log.d(tag, "onError errorBody : " + anError.a());
                                                Log.d(tag, "onError errorDetail : " + anError.c());
                                            } else {
                                                Log.d(tag, "onError errorDetail : " + anError.c());
                                            }
                                            BasePage.closeProgressDialog();
                                            submitButton.loadingFailed();
                                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                        }
                                    });
                        }
                    }
                }
            }
        });

        // Manual resend of the customer OTP for the number in the main field. resendOtp writes any
        // returned OTP into senderOTP, because the operation name is not NPP_ResendDBOTP.
        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String requestBodyXml = basePage.buildSoapEnvelope(RequestFactory.mobileRequest("NRCOTP",
                        senderMobileInput.getText().toString()), "NPP_ResendCOTP");
                resendOtp(requestBodyXml, "NPP_ResendCOTP");
            }
        });

        //Send Money
        try {
            // The view is inflated without a parent so it can be set as the custom view of a new
            // bottom dialog each time a beneficiary is picked. Its field references are kept here
            // and read by sendMoney and fetchTransactionCharge.
            LayoutInflater layoutInflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sendDetailView = layoutInflater.inflate(R.layout.npp_send_detail_custom_view, null);
            final Button bottomDialogCancel = sendDetailView.findViewById(R.id.bottomDialog_cancel);
            final Button bottomDialogSend = sendDetailView.findViewById(R.id.bottomDialog_send);

            etAmount = sendDetailView.findViewById(R.id.send_amount);
            smsPin = sendDetailView.findViewById(R.id.smsPin);
            radNEFT = sendDetailView.findViewById(R.id.radioNEFT);
            radIMPS = sendDetailView.findViewById(R.id.radioIMPS);
            tvName = sendDetailView.findViewById(R.id.summary_recepient_name);
            tvAcNo = sendDetailView.findViewById(R.id.summary_recepient_acno);

            bottomDialogSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same IMPS/NEFT availability test as in onBeneficiarySelected. If both
                    // flags are 0, no charge lookup is started.
                    if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0 && prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
                        nppPage.showError(NPPMTSend.this, "Temporary Services Not Available");
                    } else {
                        String amount = etAmount.getText().toString();
                        String pin = smsPin.getText().toString();

                        // The amount is checked only for being non-empty. Its numeric value is not
                        // checked here and goes to the server as typed.
                        if (amount.length() <= 0) {
                            nppPage.showError(NPPMTSend.this, "Kindly Enter Amount");
                        } else if (!pin.equals(UserDetails.getSmsPin())) {
                            nppPage.showError(NPPMTSend.this, "Kindly Check SMS Pin");
                        } else {
                            // Mode 1 means the IMPS radio was checked and 2 means anything else.
                            // fetchTransactionCharge maps 1 to "IMPS" and every other value to
                            // "NEFT" for the confirmation text, so the two must stay in step.
                            int mode = radIMPS.isChecked() ? 1 : 2;
                            fetchTransactionCharge(amount, mode);
                        }
                    }
                }
            });

            bottomDialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling forgets the chosen beneficiary and clears the inputs, and IMPS
                    // becomes checked again. The next selection sets the radios once more from the
                    // sender's flags.
                    beneficiary = null;
                    etAmount.setText("");
                    smsPin.setText("");
                    tvName.setText("");
                    tvAcNo.setText("");
                    radIMPS.setChecked(true);
                    sendExpenseDialog.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
        }
        // sender registration
        try {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Registration form view, shown when login answers STCODE 2. Like the other two views
            // it is inflated once and reused by each new bottom dialog.
            registrationView = layoutInflater.inflate(R.layout.npp_registration_custom_layout, null);
            final Button bottomDialogCancel = registrationView.findViewById(R.id.bottomDialog_cancel);
            final Button bottomDialogRegister = registrationView.findViewById(R.id.bottomDialog_register);

            sendMNo = registrationView.findViewById(R.id.SenderMob);
            sendFname = registrationView.findViewById(R.id.SenderFName);
            sendLname = registrationView.findViewById(R.id.SenderLName);
            sendadd1 = registrationView.findViewById(R.id.SenderAddr1);
            sendadd2 = registrationView.findViewById(R.id.SenderAddr2);
            sendadd3 = registrationView.findViewById(R.id.SenderAddr3);
            sendpin = registrationView.findViewById(R.id.SenderPincode);
            sendcity = registrationView.findViewById(R.id.SenderCity);

            spin_state = registrationView.findViewById(R.id.senderState);

            ArrayAdapter<StateItem> stateadapter = new StateSpinnerAdapter(this, R.layout.listview_raw, states);
            stateadapter.notifyDataSetChanged();
            spin_state.setAdapter(stateadapter);

            boolean Query = false;

            // Preselects the first state whose id equals the user's own state id and also copies
            // that state's name into the third address field. The Query flag stops the loop after
            // the first match. If no id matches, the spinner keeps its default position and
            // sendadd3 stays empty.
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i).getStateId() == UserDetails.getStateId()) {
                    sendadd3.setText(states.get(i).getStateName());
                    spin_state.setSelection(i);
                    Query = true;
                }
                if (Query)
                    break;
            }

            // The form is prefilled from the logged-in user's stored address and pincode. The
            // cancel button later clears these prefilled values as well.
            sendadd1.setText(UserDetails.getAddress());
            sendadd2.setText(UserDetails.getAddress());
            sendcity.setText(UserDetails.getAddress());
            sendpin.setText(UserDetails.getPincode());

            bottomDialogRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sMNo = sendMNo.getText().toString();
                    String sFName = sendFname.getText().toString();
                    String sLName = sendLname.getText().toString();
                    String sAdd1 = sendadd1.getText().toString();
                    String sAdd2 = sendadd2.getText().toString();
                    String sAdd3 = sendadd3.getText().toString();
                    String sPin = sendpin.getText().toString();
                    String sCity = sendcity.getText().toString();

                    // Fields are checked in screen order. The first failure shows its message,
                    // focuses that field and returns before any request is built.
                    if (sMNo.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Mobile No.");
                        sendMNo.requestFocus();
                        return;
                    }
                    // Exactly ten characters are required. "98765" fails here, while any ten
                    // characters pass, because this check does not look at whether they are
                    // digits.
                    if (sMNo.length() != 10) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide 10 Digit Sender Mobile No.");
                        sendMNo.requestFocus();
                        return;
                    }
                    if (sFName.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Name");
                        sendFname.requestFocus();
                        return;
                    }
                    if (sLName.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Name");
                        sendLname.requestFocus();
                        return;
                    }
                    if (sAdd1.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Address");
                        sendadd1.requestFocus();
                        return;
                    }
                    if (sAdd2.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Address");
                        sendadd2.requestFocus();
                        return;
                    }
                    if (sAdd3.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Address");
                        sendadd3.requestFocus();
                        return;
                    }
                    if (sPin.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender Pincode");
                        sendpin.requestFocus();
                        return;
                    }
                    if (sCity.isEmpty()) {
                        nppPage.showError(NPPMTSend.this, "Kindly Provide Sender City");
                        sendcity.requestFocus();
                        return;
                    }
                    // A position below zero occurs only when the spinner has no selection, for
                    // example when the state table is empty. That would make the states.get call
                    // below fail.
                    if (spin_state.getSelectedItemPosition() < 0) {
                        nppPage.showError(NPPMTSend.this, "Kindly Select Sender State");
                        spin_state.requestFocus();
                        return;
                    }
                    // The state name is sent, looked up from states by spinner position, so the
                    // spinner adapter and this list must hold the same entries in the same order.
                    String requestBodyXml = RequestFactory.enrollRequest("NCENR", sMNo, sFName, sLName, sAdd1, sAdd2, sAdd3, sPin, sCity, states.get(spin_state.getSelectedItemPosition()).getStateName());

                    String requestBody = basePage.buildSoapEnvelope(requestBodyXml, "NPP_CustomerEnroll");

                    // The progress dialog opened here is closed on every reply path below: the
                    // JSON branch, the exception, the empty reply and onError.
                    BasePage.showProgressDialog(NPPMTSend.this);

                    AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                            .w("application/soap+xml")
                            .u(requestBody.getBytes())
                            .z("NPP_CustomerEnroll")
                            .y(Priority.HIGH)
                            .v()
                            .p(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(tag, response);
                                    if (!response.isEmpty()) {
                                        try {

                                            String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                            JSONObject jo = new JSONObject(result);
                                            Log.d(tag, "" + jo);

                                            JSONObject obj1 = jo.getJSONObject("MRRESP");
                                            int stcode = obj1.getInt("STCODE");
                                            BasePage.closeProgressDialog();

                                            // On STCODE 0 the registration dialog is dismissed and
                                            // the mobile field cleared. OTPREQ 1 sets rstatus to 1
                                            // and opens the shared OTP dialog, whose submit then
                                            // sends NPP_VerifyCustomer. Any other OTPREQ sets
                                            // rstatus to 0 and shows a dialog whose callback logs
                                            // the new sender in. On a non-zero STCODE the form
                                            // stays open with the server's message.
                                            if (stcode == 0) {
                                                int otpRequired = obj1.getInt("OTPREQ");
                                                rstatus = 1;
                                                sendMNo.setText("");
                                                addCustomerDialog.dismiss();
                                                if (otpRequired == 1) {
                                                    rstatus = 1;
                                                    // A fresh BottomDialog is built around the same
                                                    // dbOtpView each time. dmrOTPDilog must point at the
                                                    // one showing, because the OTP dialog's cancel and
                                                    // submit handlers dismiss it.
                                                    com.github.javiersantos.bottomdialogs.BottomDialog.Builder builder = new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(NPPMTSend.this);
                                                    builder.setTitle("Add Customer OTP");
                                                    builder.setIcon(AppConfig.getAppIcon());
                                                    builder.setCancelable(false);
                                                    builder.setCustomView(dbOtpView);
                                                    dmrOTPDilog = builder.build();
                                                    dmrOTPDilog.show();
                                                } else {
                                                    rstatus = 0;
                                                    com.awesomedialog.blennersilva.awesomedialoglibrary.d successDialog = new com.awesomedialog.blennersilva.awesomedialoglibrary.d(NPPMTSend.this);
                                                    successDialog.m(AppConfig.getAppTitle());
                                                    successDialog.k(obj1.getString("STMSG"));
                                                    successDialog.h(R.color.dialogSuccessBackgroundColor);
                                                    successDialog.j(R.drawable.ic_success, R.color.white);
                                                    successDialog.g(false);
                                                    successDialog.s(getString(R.string.dialog_ok_button));
                                                    successDialog.u(R.color.dialogSuccessBackgroundColor);
                                                    successDialog.t(R.color.white);
                                                    // The callback copies the enrolled number into the
                                                    // main field before logging in. This keeps later
                                                    // calls that read senderMobileInput, such as
                                                    // reloadBeneficiaries, on the same sender.
                                                    successDialog.r(new com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a() {
                                                        @Override
                                                        public void a() {
                                                            submitButton.startLoading();
                                                            senderMobileInput.setText(sMNo);
                                                            loginCustomer(sMNo);
                                                        }
                                                    });
                                                    successDialog.n();
                                                }
                                            } else {
                                                nppPage.showError(NPPMTSend.this, obj1.getString("STMSG"));
                                            }
                                        } catch (Exception e) {
                                            BasePage.closeProgressDialog();
                                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                            e.printStackTrace();
                                        }
                                    } else {
                                        BasePage.closeProgressDialog();
                                        nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    BasePage.closeProgressDialog();
                                    if (anError.b() != 0) {
                                        Log.d(tag, "onError errorCode : " + anError.b());
                                        Log.d(tag, "onError errorBody : " + anError.a());
                                        Log.d(tag, "onError errorDetail : " + anError.c());
                                    } else {
                                        Log.d(tag, "onError errorDetail : " + anError.c());
                                    }
                                    nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                }
                            });
                }
            });

            // Cancel empties every field, including the values prefilled in onCreate, moves the
            // spinner to position 0 and clears rstatus. Reopening the form after a cancel
            // therefore shows only the mobile number that loginCustomer writes in.
            bottomDialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMNo.setText("");
                    sendFname.setText("");
                    sendLname.setText("");
                    sendadd1.setText("");
                    sendadd2.setText("");
                    sendadd3.setText("");
                    sendpin.setText("");
                    sendcity.setText("");
                    spin_state.setSelection(0);
                    addCustomerDialog.dismiss();
                    rstatus = 0;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // OTP dialog for customer verification and beneficiary deletion
        try {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // OTP view shared by customer verification after enrollment and by beneficiary
            // deletion. rstatus decides which requests its submit and resend links send.
            dbOtpView = layoutInflater.inflate(R.layout.npp_db_otp_custom_layout, null);
            final Button bottomDialogCancel = dbOtpView.findViewById(R.id.bottomDialog_cancel);
            final Button bottomDialogSubmit = dbOtpView.findViewById(R.id.bottomDialog_submit);
            length = dbOtpView.findViewById(R.id.benOTP);
            tvDBOTP = dbOtpView.findViewById(R.id.resendDBOTPTxt);

            bottomDialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The resend link is enabled again on cancel, because a successful resend
                    // disables it and the view is reused by the next OTP dialog.
                    length.setText("");
                    tvDBOTP.setEnabled(true);
                    dmrOTPDilog.dismiss();
                }
            });

            bottomDialogSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ptxn2 = length.getText().toString();

                    if (ptxn2.isEmpty() || ptxn2.equals("")) {
                        nppPage.showError(NPPMTSend.this, "Kindly Enter OTP");
                        return;
                    } else {

                        BasePage.showProgressDialog(NPPMTSend.this);
                        String webMethName = "";
                        String reqXml = "";
                        // rstatus 1 verifies the customer with the number in the main field. Any
                        // other value submits the deletion OTP with the stored customer number and
                        // refno.
                        if (rstatus == 1) {
                            reqXml = RequestFactory.otpRequest("NVC",
                                    senderMobileInput.getText().toString(), ptxn2);
                            webMethName = "NPP_VerifyCustomer";
                        } else {
                            reqXml = RequestFactory.referenceOtpRequest("NSDBOTP", prefs.getString(SenderPreferences.KEY_CUSTOMER_NO, ""), refno, ptxn2);
                            webMethName = "NPP_SubmitDBOTP";
                        }
                        String requestBodyToServer = basePage.buildSoapEnvelope(reqXml, webMethName);

                        AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                                .w("application/soap+xml")
                                .u(requestBodyToServer.getBytes())
                                .z(webMethName)
                                .y(Priority.HIGH)
                                .v()
                                .p(new StringRequestListener() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d(tag, response);
                                        if (!response.isEmpty()) {
                                            try {
                                                BasePage.closeProgressDialog();
                                                String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                                JSONObject jo = new JSONObject(result);
                                                Log.d(tag, "" + jo);

                                                JSONObject obj1 = jo.getJSONObject("MRRESP");

                                                // On STCODE 0 the dialog closes. Customer
                                                // verification shows STMSG and logs in again, which
                                                // loads the sender's recipients. Deletion replaces
                                                // the recipient list with the one in STMSG.
                                                if (obj1.getInt("STCODE") == 0) {
                                                    dmrOTPDilog.dismiss();
                                                    if (rstatus == 1) {
                                                        nppPage.showSuccess(NPPMTSend.this, obj1.getString("STMSG"));
                                                        loginCustomer(senderMobileInput.getText().toString());
                                                    } else {
                                                        // The remaining recipients come in STMSG as an
                                                        // array, as a single object, or as something else,
                                                        // such as a text message. The list is cleared first,
                                                        // so a reply holding no recipient objects leaves it
                                                        // empty. A single object is added only when it has
                                                        // an RNO key.
                                                        beneficiaries.clear();
                                                        Object object = obj1.get("STMSG");
                                                        if (object instanceof JSONArray) {
                                                            JSONArray jsonarray = obj1.getJSONArray("STMSG");
                                                            for (int i = 0; i < jsonarray.length(); i++) {
                                                                JSONObject jsonobject = jsonarray.getJSONObject(i);

                                                                Beneficiary beneficiary = new Beneficiary();
                                                                beneficiary.setRecipientNo(jsonobject.getString("RNO"));
                                                                beneficiary.setRecipientId(jsonobject.getString("RID"));
                                                                beneficiary.setRecipientName(jsonobject.getString("RNM"));
                                                                beneficiary.setRecipientMobile(jsonobject.getString("RMNO"));
                                                                beneficiary.setBankName(jsonobject.getString("RBNM"));
                                                                beneficiary.setIfsc(jsonobject.getString("RIFSC"));
                                                                beneficiary.setAccountNo(jsonobject.getString("RACNO"));
                                                                beneficiary.setAccountStatus(jsonobject.getInt("ASTATUS"));

                                                                beneficiaries.add(beneficiary);
                                                            }
                                                        } else if (object instanceof JSONObject) {
                                                            JSONObject jsonobject = obj1.getJSONObject("STMSG");
                                                            if (jsonobject.has("RNO")) {

                                                                Beneficiary beneficiary = new Beneficiary();
                                                                beneficiary.setRecipientNo(jsonobject.getString("RNO"));
                                                                beneficiary.setRecipientId(jsonobject.getString("RID"));
                                                                beneficiary.setRecipientName(jsonobject.getString("RNM"));
                                                                beneficiary.setRecipientMobile(jsonobject.getString("RMNO"));
                                                                beneficiary.setBankName(jsonobject.getString("RBNM"));
                                                                beneficiary.setIfsc(jsonobject.getString("RIFSC"));
                                                                beneficiary.setAccountNo(jsonobject.getString("RACNO"));
                                                                beneficiary.setAccountStatus(jsonobject.getInt("ASTATUS"));

                                                                beneficiaries.add(beneficiary);
                                                            }
                                                        }

                                                        // The OTP field is cleared so the reused view starts
                                                        // empty the next time either OTP dialog opens.
                                                        length.setText("");
                                                        nppPage.showSuccess(NPPMTSend.this, "Beneficiary Deleted Successfully");
                                                        // With recipients left, the adapter is reloaded from
                                                        // the new list. With none left, the empty view
                                                        // replaces the refresh layout.
                                                        if (beneficiaries != null && beneficiaries.size() > 0) {

                                                            beneficiaryAdapter.clearItems();
                                                            beneficiaryAdapter.setItems(beneficiaries);
                                                            beneficiaryAdapter.notifyDataSetChanged();
                                                        } else {
                                                            noRecordView.setVisibility(View.VISIBLE);
                                                            refreshLayout.setVisibility(View.GONE);
                                                        }
                                                    }
                                                } else {
                                                    nppPage.showError(NPPMTSend.this, obj1.getString("STMSG"));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                                BasePage.closeProgressDialog();
                                            }
                                        } else {
                                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                            BasePage.closeProgressDialog();
                                        }
                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        if (anError.b() != 0) {
                                            Log.d(tag, "onError errorCode : " + anError.b());
                                            Log.d(tag, "onError errorBody : " + anError.a());
                                            Log.d(tag, "onError errorDetail : " + anError.c());
                                        } else {
                                            Log.d(tag, "onError errorDetail : " + anError.c());
                                        }
                                        BasePage.closeProgressDialog();
                                        nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                    }
                                });
                    }
                }
            });

            // Resend inside the OTP dialog. rstatus 1 resends the customer OTP for the main-field
            // number. Other values resend the deletion OTP for the stored customer number and
            // refno. resendOtp closes the progress dialog opened here.
            tvDBOTP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasePage.showProgressDialog(NPPMTSend.this);
                    String requestBodyToServerRe = "";
                    String webmethNameRe = "";

                    if (rstatus == 1) {
                        requestBodyToServerRe = RequestFactory.mobileRequest("NRCOTP",
                                senderMobileInput.getText().toString());
                        webmethNameRe = "NPP_ResendCOTP";

                    } else {
                        requestBodyToServerRe = RequestFactory.referenceRequest("NRDBOTP", prefs.getString(SenderPreferences.KEY_CUSTOMER_NO, ""), refno);
                        webmethNameRe = "NPP_ResendDBOTP";
                    }
                    String requestBody = basePage.buildSoapEnvelope(requestBodyToServerRe, webmethNameRe);

                    resendOtp(requestBody, webmethNameRe);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            BasePage.closeProgressDialog();
            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
        }
    }

    @Override
    public void onBeneficiarySelected(int position) {
        // When both the IMPS and NEFT flags are 0, the radios are unchecked, no dialog opens and
        // beneficiary keeps its previous value.
        if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0 && prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
            radIMPS.setChecked(false);
            radNEFT.setChecked(false);
            nppPage.showError(NPPMTSend.this, "Temporary Services Not Available");
        } else {
            // Each radio is shown only when its flag is non-zero, so the user can pick only modes
            // the sender has enabled.
            if (prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
                radIMPS.setVisibility(View.GONE);
            } else {
                radIMPS.setVisibility(View.VISIBLE);
            }
            if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0) {
                radNEFT.setVisibility(View.GONE);
            } else {
                radNEFT.setVisibility(View.VISIBLE);
            }

            // Default mode: with NEFT off, IMPS is checked. With IMPS off, NEFT is checked. With
            // both on, IMPS is checked. For example IMPS=1, NEFT=0 gives IMPS, and IMPS=0, NEFT=1
            // gives NEFT. Both off cannot reach this line.
            if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0) {
                radIMPS.setChecked(true);
            } else if (prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
                radNEFT.setChecked(true);
            } else {
                radIMPS.setChecked(true);
            }

            // The position indexes this activity's own list, so it must stay in step with what the
            // adapter shows. A position past the end throws.
            beneficiary = beneficiaries.get(position);

            tvName.setText(beneficiary.getRecipientName() + " - " + beneficiary.getRecipientMobile());
            tvAcNo.setText(beneficiary.getBankName() + " - " + beneficiary.getAccountNo());

            // A new bottom dialog wraps the same sendDetailView on each selection.
            // sendExpenseDialog is replaced, and the cancel and success paths dismiss whichever
            // one it now holds.
            com.github.javiersantos.bottomdialogs.BottomDialog.Builder builder = new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.ntd_send_money));
            builder.setIcon(AppConfig.getAppIcon());
            builder.setCancelable(false);
            builder.setCustomView(sendDetailView);
            sendExpenseDialog = builder.build();
            sendExpenseDialog.show();
        }
    }

    @Override
    public void onBeneficiaryAdded(ArrayList<Beneficiary> beneficiaries) {
        // The list handed in replaces this activity's list, and the adapter gets the refilled
        // list. An empty or null list shows the no-record view instead, although the success
        // message has already been shown.
        nppPage.showSuccess(NPPMTSend.this, "Beneficiary Added Successfully");
        if (beneficiaries != null && beneficiaries.size() > 0) {

            this.beneficiaries.clear();
            this.beneficiaries.addAll(beneficiaries);
            beneficiaryAdapter.clearItems();
            beneficiaryAdapter.setItems(this.beneficiaries);
        } else {
            noRecordView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBeneficiaryDeleteResult(String otpReference, int stcode, String data, ArrayList<Beneficiary> beneficiaries) {
        try {
            // refno is stored before branching, so a later resend or submit for this deletion uses
            // it.
            refno = otpReference;
            // STCODE 1 means the deletion needs an OTP: rstatus 2 routes the shared OTP dialog to
            // the deletion requests, and data is placed in its field in advance. Any other code is
            // treated as a finished deletion: rstatus is cleared and the list replaced. An
            // exception in either branch is caught and ignored.
            if (stcode == 1) {
                rstatus = 2;
                length.setText(data);
                com.github.javiersantos.bottomdialogs.BottomDialog.Builder builder = new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(this);
                builder.setTitle("Delete Beneficiary OTP");
                builder.setIcon(AppConfig.getAppIcon());
                builder.setCancelable(false);
                builder.setCustomView(dbOtpView);
                dmrOTPDilog = builder.build();
                dmrOTPDilog.show();
            } else {
                rstatus = 0;
                nppPage.showSuccess(NPPMTSend.this, "Beneficiary Deleted Successfully");
                if (beneficiaries != null && beneficiaries.size() > 0) {

                    this.beneficiaries.clear();
                    this.beneficiaries.addAll(beneficiaries);
                    beneficiaryAdapter.clearItems();
                    beneficiaryAdapter.setItems(this.beneficiaries);
                } else {
                    noRecordView.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onLocationPermissionDenied() {
        // When the sender's location flag is 1, updates are requested again at once, which brings
        // back the permission prompt configured in onCreate.
        Toast.makeText(NPPMTSend.this, "Permission Denied", Toast.LENGTH_LONG).show();
        if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
            requestLocationUpdates(locHelper);
        }
    }

    @Override
    public void onLocationPermissionGranted() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from NPPAddRecipient, started by the menu action, reloads the
        // list. A cancelled screen leaves the list as it is.
        if (requestCode == AppConstants.ADD_BENEFICIARY_REQUEST && resultCode == RESULT_OK) {
            reloadBeneficiaries();
        }
    }

    /** The sender's recipients as the server has them now, through the login request. */
    public void reloadBeneficiaries() {
        // The list is cleared first because loginCustomer only appends recipients. Without the
        // clear, every reload would duplicate the existing entries.
        beneficiaries.clear();
        loginCustomer(senderMobileInput.getText().toString());
    }

    @Override
    public void onLocationReceived(Location location) {
        // The values are kept as text for the transaction request. Each new fix overwrites the
        // previous one.
        lat = "" + location.getLatitude();
        lng = "" + location.getLongitude();
        acc = "" + location.getAccuracy();
    }

    @Override
    public void onLocationProviderEnabled() {
        Toast.makeText(NPPMTSend.this, "Provider Enabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationProviderDisabled() {
        Toast.makeText(NPPMTSend.this, "Provider Disabled", Toast.LENGTH_LONG).show();
        // Like a denied permission, a disabled provider triggers a new request when location is
        // required for this sender, which opens the location-settings dialog configured in
        // onCreate.
        if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
            requestLocationUpdates(locHelper);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.npp_add_menu, menu);
        // Until a login succeeds, every inflated item is hidden. loginCustomer then sets isHidden
        // to false and calls invalidateOptionsMenu, which runs this method again with the items
        // visible.
        if (isHidden) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        // The add screen is started for a result so that onActivityResult can reload the recipient
        // list after it returns RESULT_OK. Every item, handled or not, is reported as consumed.
        if (action == R.id.action_add_beneficiary) {
            startActivityForResult(new Intent(this, NPPAddRecipient.class), AppConstants.ADD_BENEFICIARY_REQUEST);
        }
        return true;
    }

    private void setupRecycler() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_recycler_view);
        // Grid columns follow the screen width in dp: 1200 or more gives 3 columns, 800 to 1199
        // gives 2, and anything narrower gives a single list. A 1600 px wide screen at density 2.0
        // is 800 dp, so it gets 2 columns.
        if (getScreenWidthDp() >= 1200) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        } else if (getScreenWidthDp() >= 800) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        // A new adapter is created on each call, which happens on every successful login with
        // recipients, so earlier adapter instances are dropped. The other handlers update
        // whichever adapter this call last created.
        beneficiaryAdapter = new BeneficiaryAdapter(this);
        recyclerView.setAdapter(beneficiaryAdapter);
        beneficiaryAdapter.setItems(beneficiaries);
        beneficiaryAdapter.prepareItems();
        beneficiaryAdapter.prepareView();

        refreshLayout = findViewById(R.id.swipe_refresh_layout_recycler_view);
        // The list is shown and the no-record view hidden, undoing the state left by an earlier
        // empty result.
        refreshLayout.setVisibility(View.VISIBLE);
        noRecordView.setVisibility(View.GONE);
        refreshLayout.setColorSchemeResources(
                R.color.google_blue,
                R.color.google_green,
                R.color.google_red,
                R.color.google_yellow);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh completes after 2000 ms. The counter goes 1, 2, 3, 4, 5; at the next
                // pull 5 > 4 resets it to 0 and the pre-increment passes 1, so the adapter always
                // receives a value from 1 to 5.
                new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (refreshCount > 4) {
                                    refreshCount = 0;
                                }
                                beneficiaryAdapter.refresh(++refreshCount);
                                refreshLayout.setRefreshing(false);

                            }
                        }, 2000);
            }
        });
    }

    // Customer Login Function
    final void loginCustomer(String senderMNo) {
        // The login request carries only the mobile number. Its reply decides the whole screen
        // state: details and recipients, registration, OTP entry or an error.
        String requestBodyXml = RequestFactory.mobileRequest("NCSL", senderMNo);
        String requestBody = basePage.buildSoapEnvelope(requestBodyXml, "NPP_CustomerLogin");

        AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                .w("application/soap+xml")
                .u(requestBody.getBytes())
                .z("NPP_CustomerLogin")
                .y(Priority.HIGH)
                .v()
                .p(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.isEmpty()) {
                            try {
                                String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                JSONObject jo = new JSONObject(result);
                                Log.d(tag, "" + jo);
                                JSONObject obj = jo.getJSONObject("MRRESP");
                                // STCODE 0 means a known sender whose details are shown. 2 leads
                                // to registration, 3 asks for a customer OTP, and any other code
                                // shows STMSG and keeps the input step visible.
                                if (obj.getInt("STCODE") == 0) {
                                    submitButton.loadingSuccessful();
                                    submitButton.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            submitButton.reset();
                                        }
                                    }, 2000);

                                    // Stage 1 makes the submit button start no further request
                                    // until a failure resets the stage to 0.
                                    otpStage = 1;

                                    // The keyboard is hidden only when a view has focus;
                                    // getCurrentFocus returns null otherwise.
                                    View view = getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    JSONObject info = obj.getJSONObject("STMSG");
                                    // This is the only write to prefs in this class. The transfer,
                                    // charge and deletion-OTP steps read the customer number back
                                    // from the preferences, and the IMPS, NEFT and location flags
                                    // are read from them too.
                                    prefs.saveSender(info.getInt("CNO"), info.getString("CMNO"),
                                            info.getString("CNM"), info.getString("LIMIT"),
                                            info.getString("RVC"), info.getInt("IMPS"),
                                            info.getInt("NEFT"), info.getInt("LOCATION"));
                                    senderNameView.setText(info.getString("CNM"));
                                    senderMobileView.setText(info.getString("CMNO"));
                                    senderLimitView.setText(info.getString("LIMIT"));

                                    // RECP may be an array or a single object. Both forms are
                                    // appended to the existing list. If RECP is absent, the
                                    // recycler and the empty view are both left untouched.
                                    if (info.has("RECP")) {
                                        Object recipient = info.get("RECP");

                                        if (recipient instanceof JSONArray) {
                                            JSONArray jsonarray = info.getJSONArray("RECP");
                                            for (int i = 0; i < jsonarray.length(); i++) {
                                                JSONObject jsonobject = jsonarray.getJSONObject(i);

                                                Beneficiary beneficiary = new Beneficiary();
                                                beneficiary.setRecipientNo(jsonobject.getString("RNO"));
                                                beneficiary.setRecipientId(jsonobject.getString("RID"));
                                                beneficiary.setRecipientName(jsonobject.getString("RNM"));
                                                beneficiary.setRecipientMobile(jsonobject.getString("RMNO"));
                                                beneficiary.setBankName(jsonobject.getString("RBNM"));
                                                beneficiary.setIfsc(jsonobject.getString("RIFSC"));
                                                beneficiary.setAccountNo(jsonobject.getString("RACNO"));
                                                beneficiary.setAccountStatus(jsonobject.getInt("ASTATUS"));

                                                beneficiaries.add(beneficiary);
                                            }
                                        } else if (recipient instanceof JSONObject) {
                                            JSONObject jsonObject = info.getJSONObject("RECP");

                                            Beneficiary beneficiary = new Beneficiary();
                                            beneficiary.setRecipientNo(jsonObject.getString("RNO"));
                                            beneficiary.setRecipientId(jsonObject.getString("RID"));
                                            beneficiary.setRecipientName(jsonObject.getString("RNM"));
                                            beneficiary.setRecipientMobile(jsonObject.getString("RMNO"));
                                            beneficiary.setBankName(jsonObject.getString("RBNM"));
                                            beneficiary.setIfsc(jsonObject.getString("RIFSC"));
                                            beneficiary.setAccountNo(jsonObject.getString("RACNO"));
                                            beneficiary.setAccountStatus(jsonObject.getInt("ASTATUS"));

                                            beneficiaries.add(beneficiary);
                                        }

                                        // setupRecycler runs only when at least one recipient was
                                        // found. Otherwise the no-record view replaces the list.
                                        if (beneficiaries != null && beneficiaries.size() > 0) {
                                            setupRecycler();
                                        } else {
                                            noRecordView.setVisibility(View.VISIBLE);
                                            refreshLayout.setVisibility(View.GONE);
                                        }

                                    }
                                    // Enabling the menu here means the add-beneficiary action is
                                    // only reachable for a logged-in sender.
                                    isHidden = false;
                                    invalidateOptionsMenu();
                                    senderInputLayout.setVisibility(View.GONE);
                                    senderDetailLayout.setVisibility(View.VISIBLE);

                                    // Location updates start only for senders whose flag is 1.
                                    // sendMoney later refuses to send for those senders until a
                                    // fix has arrived.
                                    if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
                                        requestLocationUpdates(locHelper);
                                    }

                                } else if (obj.getInt("STCODE") == 2) {
                                    submitButton.loadingFailed();
                                    com.awesomedialog.blennersilva.awesomedialoglibrary.b awesomeDialog = new com.awesomedialog.blennersilva.awesomedialoglibrary.b(NPPMTSend.this);
                                    awesomeDialog.m(AppConfig.getAppTitle());
                                    awesomeDialog.k(obj.getString("STMSG"));
                                    awesomeDialog.h(R.color.dialogErrorBackgroundColor);
                                    awesomeDialog.j(R.drawable.ic_dialog_error, R.color.white);
                                    awesomeDialog.g(true);
                                    awesomeDialog.q(getString(R.string.dialog_ok_button));
                                    awesomeDialog.p(R.color.dialogErrorBackgroundColor);
                                    awesomeDialog.q(getString(R.string.dialog_ok_button));
                                    awesomeDialog.r(new com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a() {
                                        @Override
                                        public void a() {
                                            sendMNo.setText(senderMNo);
                                            com.github.javiersantos.bottomdialogs.BottomDialog.Builder bb = new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(NPPMTSend.this);
                                            bb.setTitle(getResources().getString(R.string.ntd_registration));
                                            bb.setIcon(AppConfig.getAppIcon());
                                            bb.setCancelable(false);
                                            bb.setCustomView(registrationView);
                                            addCustomerDialog = bb.build();
                                            addCustomerDialog.show();

                                        }
                                    });
                                    awesomeDialog.n();
                                } else if (obj.getInt("STCODE") == 3) {
                                    senderOTP.setVisibility(View.VISIBLE);
                                    resendOtpView.setVisibility(View.VISIBLE);
                                    otpStage = 2;
                                    nppPage.showError(NPPMTSend.this, obj.getString("STMSG"));
                                    String ResendOTP = basePage.buildSoapEnvelope(RequestFactory.mobileRequest("NRCOTP",
                                            senderMobileInput.getText().toString()), "NPP_ResendCOTP");
                                    resendOtp(ResendOTP, "NPP_ResendCOTP");
                                    submitButton.loadingFailed();
                                } else {
                                    // Any other STCODE shows the server message and switches back
                                    // to the number-entry layout.
                                    submitButton.loadingFailed();
                                    nppPage.showError(NPPMTSend.this, obj.getString("STMSG"));
                                    senderInputLayout.setVisibility(View.VISIBLE);
                                    senderDetailLayout.setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                                submitButton.loadingFailed();
                                e.printStackTrace();
                                nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                // Parse failures, an empty reply and network errors all return to
                                // stage 0, so the next submit starts with a fresh login.
                                otpStage = 0;
                            }
                        } else {
                            submitButton.loadingFailed();
                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                            otpStage = 0;
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (anError.b() != 0) {
                            Log.d(tag, "onError errorCode : " + anError.b());
                            Log.d(tag, "onError errorBody : " + anError.a());
                            Log.d(tag, "onError errorDetail : " + anError.c());
                        } else {
                            Log.d(tag, "onError errorDetail : " + anError.c());
                        }
                        submitButton.loadingFailed();
                        nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                        otpStage = 0;
                    }
                });
    }

    // Send Money Function
    final void sendMoney(String amount, int mode) {
        try {
            // The guard applies only when the sender's location flag is 1, and it blocks only when
            // all three values are empty. It returns before the progress dialog is shown, so
            // nothing needs closing.
            if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
                if (lng.isEmpty() && lat.isEmpty() && acc.isEmpty()) {
                    nppPage.showError(NPPMTSend.this, "Location detail not found");
                    return;
                }
            }
            BasePage.showProgressDialog(NPPMTSend.this);
            // The transfer carries the amount, the mode (1 IMPS, 2 NEFT), the stored customer
            // number, the selected beneficiary's id and the latest coordinates. beneficiary must
            // be non-null here; otherwise the outer catch shows the common error.
            String requestBodyXml = RequestFactory.transactionRequest("NTR", amount, mode,
                    prefs.getString(SenderPreferences.KEY_CUSTOMER_NO, ""), beneficiary.getBeneficiaryId(), lng, lat, acc);
            String requestBody = basePage.buildSoapEnvelope(requestBodyXml, "NPP_TransactionRequest");
            // A client with three-minute connect, read and write timeouts is built for this
            // request only. The other requests in this class build none.
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(3, TimeUnit.MINUTES);
            builder.readTimeout(3, TimeUnit.MINUTES);
            builder.writeTimeout(3, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();

            AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                    .w("application/soap+xml")
                    .u(requestBody.getBytes())
                    .z("NPP_TransactionRequest")
                    .y(Priority.HIGH)
                    .x(client)
                    .v()
                    .p(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.isEmpty()) {
                                try {
                                    String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                    JSONObject jo = new JSONObject(result);
                                    Log.d(tag, "" + jo);
                                    JSONObject obj = jo.getJSONObject("MRRESP");
                                    int stcode = obj.getInt("STCODE");
                                    BasePage.closeProgressDialog();
                                    // On success the send dialog closes and the user's balance,
                                    // discount and outstanding values are updated from the reply.
                                    // The sender's remaining limit is shown, and the dialog inputs
                                    // are reset with IMPS checked again.
                                    if (stcode == 0) {
                                        sendExpenseDialog.dismiss();

                                        nppPage.showSuccess(NPPMTSend.this, obj.getString("STMSG"));
                                        UserDetails.setBalance(obj.getString("BALANCE"));
                                        UserDetails.setDiscount(obj.getString("DISCOUNT"));
                                        UserDetails.setOutstanding(obj.getString("OS"));

                                        senderLimitView.setText(obj.getString("LIMIT"));
                                        tvName.setText("");
                                        tvAcNo.setText("");
                                        radIMPS.setChecked(true);
                                        etAmount.setText("");
                                        smsPin.setText("");
                                        // After the local values are updated, the balance refresh
                                        // is started in BasePage.
                                        BasePage.refreshBalance(NPPMTSend.this);
                                    } else {
                                        // A failed transfer leaves the send dialog open with its
                                        // inputs, so the user can correct them and retry.
                                        nppPage.showError(NPPMTSend.this, obj.getString("STMSG"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BasePage.closeProgressDialog();
                                    nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                }
                            } else {
                                BasePage.closeProgressDialog();
                                nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (anError.b() != 0) {
                                Log.d(tag, "onError errorCode : " + anError.b());
                                Log.d(tag, "onError errorBody : " + anError.a());
                                Log.d(tag, "onError errorDetail : " + anError.c());
                            } else {
                                Log.d(tag, "onError errorDetail : " + anError.c());
                            }
                            BasePage.closeProgressDialog();
                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            BasePage.closeProgressDialog();
            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
        }
    }

    private void fetchTransactionCharge(String amount, final int mode) {
        try {
            BasePage.showProgressDialog(NPPMTSend.this);
            // The charge request has the same shape as the transfer but uses the NGTC code and
            // empty location values, so it can run before any location fix exists.
            String requestBodyXml = RequestFactory.transactionRequest("NGTC", amount, mode,
                    prefs.getString(SenderPreferences.KEY_CUSTOMER_NO, ""), beneficiary.getBeneficiaryId(), "", "", "");
            String requestBody = basePage.buildSoapEnvelope(requestBodyXml, "NPP_GetTransactionCharge");

            AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                    .w("application/soap+xml")
                    .u(requestBody.getBytes())
                    .z("NPP_GetTransactionCharge")
                    .y(Priority.HIGH)
                    .v()
                    .p(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.isEmpty()) {
                                try {
                                    String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                    JSONObject jo = new JSONObject(result);
                                    Log.d(tag, "" + jo);
                                    JSONObject obj = jo.getJSONObject("MRRESP");
                                    int stcode = obj.getInt("STCODE");
                                    BasePage.closeProgressDialog();
                                    // On success the charge text is shown in a summary of
                                    // recipient, bank, account, mobile, amount, mode and charge.
                                    // The callback passed to t runs sendMoney with the same amount
                                    // and mode. The one passed to p does nothing, so no transfer
                                    // is sent on that path.
                                    if (stcode == 0) {
                                        String trnMode = "";
                                        if (mode == 1) {
                                            trnMode = "IMPS";
                                        } else {
                                            trnMode = "NEFT";
                                        }
                                        // charge keeps the server's STMSG text as given, without
                                        // parsing it, so any format the server uses is shown
                                        // unchanged.
                                        charge = obj.getString("STMSG");
                                        String message = "Recpient Name : " + beneficiary.getRecipientName() + "\n" +
                                                "Bank Name : " + beneficiary.getBankName() +
                                                "\nA/c no : " + beneficiary.getAccountNo() + "\n" +
                                                "Mobile No : " + beneficiary.getRecipientMobile() +
                                                "\nAmount : " + amount + "\n" +
                                                "TrnMode : " + trnMode + "\n" +
                                                "Charge : " + charge;
                                        com.awesomedialog.blennersilva.awesomedialoglibrary.c infoDialog = new com.awesomedialog.blennersilva.awesomedialoglibrary.c(NPPMTSend.this);
                                        infoDialog.m(AppConfig.getAppTitle());
                                        infoDialog.k(message);
                                        infoDialog.h(R.color.dialogInfoBackgroundColor);
                                        infoDialog.j(R.drawable.ic_dialog_info, R.color.white);
                                        infoDialog.g(true);
                                        infoDialog.u(getString(R.string.dialog_yes_button));
                                        infoDialog.w(R.color.dialogInfoBackgroundColor);
                                        infoDialog.v(R.color.white);
                                        infoDialog.q(getString(R.string.dialog_no_button));
                                        infoDialog.s(R.color.dialogInfoBackgroundColor);
                                        infoDialog.r(R.color.white);
                                        infoDialog.t(new com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a() {
                                            @Override
                                            public void a() {
                                                sendMoney(amount, mode);
                                            }
                                        });
                                        infoDialog.p(new com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a() {
                                            @Override
                                            public void a() {
                                            }
                                        });
                                        infoDialog.n();

                                    } else {
                                        // On a failed lookup the server message is shown and the
                                        // stored charge is cleared.
                                        nppPage.showError(NPPMTSend.this, obj.getString("STMSG"));
                                        charge = "";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BasePage.closeProgressDialog();
                                    nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                }
                            } else {
                                BasePage.closeProgressDialog();
                                nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (anError.b() != 0) {
                                Log.d(tag, "onError errorCode : " + anError.b());
                                Log.d(tag, "onError errorBody : " + anError.a());
                                Log.d(tag, "onError errorDetail : " + anError.c());
                            } else {
                                Log.d(tag, "onError errorDetail : " + anError.c());
                            }
                            BasePage.closeProgressDialog();
                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                        }
                    });
        } catch (Exception e) {
            // This catch only closes the progress dialog and prints the trace; no error message is
            // shown.
            BasePage.closeProgressDialog();
            e.printStackTrace();
        }
    }

    // Resend OTP Function
    private void resendOtp(String otpMnoMsg, String opValues) {
        // opValues is used only as the operation name given to the request chain and to pick the
        // target field. otpMnoMsg must already be a built envelope, as every caller builds one.
        try {
            AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                    .w("application/soap+xml")
                    .u(otpMnoMsg.getBytes())
                    .z(opValues)
                    .y(Priority.HIGH)
                    .v()
                    .p(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.isEmpty()) {
                                try {
                                    // The progress dialog is closed on every reply path, which
                                    // also covers the dialog resend that opened one.
                                    BasePage.closeProgressDialog();
                                    String result = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                    JSONObject jo = new JSONObject(result);

                                    JSONObject obj1 = jo.getJSONObject("MRRESP");
                                    // A successful resend disables the OTP dialog's resend link,
                                    // which its cancel button re-enables, and enables the
                                    // main-screen link.
                                    if (obj1.getInt("STCODE") == 0) {
                                        if (tvDBOTP != null) {
                                            tvDBOTP.setEnabled(false);
                                        }
                                        resendOtpView.setEnabled(true);
                                    }
                                    // If the reply has no OTP key, the empty string is written and
                                    // the target field is cleared. NPP_ResendDBOTP writes into the
                                    // OTP dialog's field, and every other operation name writes
                                    // into senderOTP.
                                    String otp = "";
                                    if (obj1.has("OTP"))
                                        otp = obj1.getString("OTP");
                                    (opValues.equals("NPP_ResendDBOTP") ? length : senderOTP).setText(otp);
                                    // STMSG is shown whatever the STCODE, so failed resends also
                                    // surface the server's text. A missing STMSG throws and leads
                                    // to the common error.
                                    Toast.makeText(NPPMTSend.this, obj1.getString("STMSG"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BasePage.closeProgressDialog();
                                    nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                                }
                            } else {
                                BasePage.closeProgressDialog();
                                nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (anError.b() != 0) {
                                Log.d(tag, "onError errorCode : " + anError.b());
                                Log.d(tag, "onError errorBody : " + anError.a());
                                Log.d(tag, "onError errorDetail : " + anError.c());
                            } else {
                                Log.d(tag, "onError errorDetail : " + anError.c());
                            }
                            BasePage.closeProgressDialog();
                            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            BasePage.closeProgressDialog();
            nppPage.showError(NPPMTSend.this, getResources().getString(R.string.common_error));
        }
    }

    //Get Screen Width
    int getScreenWidthDp() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The pixel width divided by the density gives the width in dp, truncated by the int cast.
        // A 1080 px screen at density 2.625 gives about 411.4, returned as 411, so setupRecycler
        // uses the single list.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) dpWidth;
    }

}
