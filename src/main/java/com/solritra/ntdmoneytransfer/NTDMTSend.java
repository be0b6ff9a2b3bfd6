/*
 * Drives the money-transfer screen for one sender. A mobile number is looked up with a login
 * request; an unregistered sender is offered a registration form, and a sender awaiting
 * verification gets an OTP field, with flowState deciding what the submit button sends. After a
 * successful login the sender's details are saved in SenderPreferences and the recipients are
 * listed. Tapping one opens the send dialog, which fetches a charge quote through
 * ChargeResponseListener and, once confirmed, calls sendMoney with the stored location. One shared
 * OTP bottom dialog serves both customer verification and recipient deletion, with otpMode
 * choosing which request its submit and resend buttons send. Server replies arrive as strings in
 * StringRequestListener callbacks, and each cuts out the JSON object and branches on
 * MRRESP.STCODE, where 0 means success.
 */
package com.solritra.ntdmoneytransfer;

import android.app.Activity;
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

import com.allmodulelib.AdapterLib.StateAdapter;
import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.allmodulelib.BeansLib.SessionData;
import com.allmodulelib.BeansLib.StateItem;
import com.allmodulelib.HelperLib.DbTables;
import com.allmodulelib.RequestBuilder;
import com.allmodulelib.RequestCodes;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.android.gms.location.LocationRequest;
import com.solritra.ntdmoneytransfer.Beans.Recipient;
import com.solritra.ntdmoneytransfer.Interface.RecipientListener;
import com.solritra.ntdmoneytransfer.adapter.RecipientAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NTDMTSend extends com.akhgupta.easylocation.EasyLocationAppCompatActivity implements RecipientListener {

    /**
     * Read by EnrollOkListener, which restarts its loading state; every reply in fetchCustomer
     * ends that state as successful or failed.
     */
    LoadingButton submitButton;
    /**
     * Source of the sender mobile for login, verification, OTP resend and reloadRecipients;
     * EnrollOkListener writes the newly enrolled mobile into it.
     */
    EditText senderMobileInput;
    private EditText senderOtpInput;
    private LinearLayout inputLayout, detailLayout;
    private TextView senderNameView, senderMobileView, limitView, noRecipientsView, resendDbOtpView, resendOtpView;

    /**
     * Builds the SOAP bodies for every request here and in RegisterClickListener, and loads the
     * state list.
     */
    BasePage basePage;
    private SenderPreferences prefs;
    /**
     * Recipients shown in the list; onSendMoney looks up the index it receives here, and
     * fetchCustomer appends to it without clearing.
     */
    private ArrayList<Recipient> recipients;
    private SwipeRefreshLayout refreshLayout;
    private RecipientAdapter recipientAdapter;

    /**
     * Built anew by each onSendMoney around the shared sendDialogView; dismissed by its cancel
     * button and by a successful transfer.
     */
    private com.github.javiersantos.bottomdialogs.BottomDialog sendDialog;
    /**
     * Built when the status-2 login dialog's listener runs; dismissed by its cancel button and by
     * a successful enrollment in EnrollResponseListener.
     */
    com.github.javiersantos.bottomdialogs.BottomDialog registrationDialog;

    /**
     * Rebuilt for enrollment OTP and for deletion OTP around the same dbOtpView, so the submit and
     * resend buttons wired in onCreate serve both.
     */
    com.github.javiersantos.bottomdialogs.BottomDialog dbOtpDialog;

    /**
     * Inflated once in onCreate and reused by every dialog built on them, so typed values persist
     * until the code clears them.
     */
    private View sendDialogView, registrationView;

    View dbOtpView;
    private EditText sendAmountInput, smsPinInput;
    EditText regMobileInput;
    private EditText benOtpInput;
    /**
     * Registration form fields, read by RegisterClickListener; onCreate prefills several from
     * SessionData and the cancel button clears them all.
     */
    EditText firstNameInput, lastNameInput, addressLine1Input, addressLine2Input, addressLine3Input, pincodeInput, cityInput;
    Spinner stateSpinner;
    private RadioButton neftRadio, impsRadio;
    private TextView recipientNameView, recipientAccountView;

    /**
     * Set by onSendMoney and read by getTransactionCharge, ChargeResponseListener and sendMoney;
     * the send dialog's cancel button sets it back to null.
     */
    Recipient selectedRecipient;
    NTDBasePage ntdPage;
    /**
     * Loaded from STATE_TABLE; the state spinner's adapter is built on this list, so a spinner
     * position indexes it directly in RegisterClickListener.
     */
    ArrayList<StateItem> stateList;

    /**
     * 0 makes submit send the login request and 2 makes it verify the typed OTP; 1 is set after a
     * successful login. Network errors, empty replies and unparsable replies in fetchCustomer
     * reset it to 0.
     */
    private int flowState = 0;
    String tag = NTDMTSend.class.getSimpleName();
    /**
     * Charge text from the last quote, written by ChargeResponseListener and emptied when the
     * quote is refused.
     */
    String charge = "";
    /**
     * Page number passed to recipientAdapter.refresh on each swipe-to-refresh.
     */
    private int refreshPage = 0;
    /**
     * True until a successful login, so the add-recipient menu stays hidden before a sender is
     * loaded.
     */
    private boolean hideAddMenu = true;
    /**
     * Reference from onDeleteRecipient, sent with the beneficiary-OTP submit and resend requests.
     */
    private String pendingRef;

    /**
     * Empty until onLocationReceived fills them. sendMoney refuses while all three are empty and
     * location is required; getTransactionCharge sends empty strings in their place.
     */
    private String longitude = "", latitude = "", accuracy = "";
    private com.akhgupta.easylocation.EasyLocationRequest locationHelper;


    /**
     * 1 makes the shared OTP dialog verify the customer (NVC) and resend the customer OTP. Any
     * other value, 0 or the 2 set by onDeleteRecipient, makes it submit or resend the beneficiary
     * OTP with pendingRef.
     */
    int otpMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ntd_mt_sendmoney);

        submitButton = findViewById(R.id.btnSubmit);
        senderMobileInput = findViewById(R.id.senderMob);
        inputLayout = findViewById(R.id.senderInputLayout);
        detailLayout = findViewById(R.id.senderDetailLayout);
        refreshLayout = findViewById(R.id.swipe_refresh_layout_recycler_view);
        senderNameView = findViewById(R.id.sender_name);
        senderMobileView = findViewById(R.id.sender_mobile);
        limitView = findViewById(R.id.sender_limit);
        noRecipientsView = findViewById(R.id.nofound);
        senderOtpInput = findViewById(R.id.senderOTP);
        resendOtpView = findViewById(R.id.resendOTPTxt);

        // Helpers are created before any listener is wired, since the click handlers and later
        // replies all use basePage, prefs, recipients and ntdPage.
        basePage = new BasePage();
        prefs = new SenderPreferences(this);
        recipients = new ArrayList<>();
        ntdPage = new NTDBasePage();

        // Loaded before the registration view is inflated below, because its spinner adapter and
        // default-state loop read this list.
        stateList = basePage.getStateList(this, DbTables.STATE_TABLE);

        // Asks for high-accuracy fixes with a preferred interval of 6000 ms; the request is only
        // started after login, when the sender's location flag is 1.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(6000);

        com.akhgupta.easylocation.EasyLocationRequestBuilder easyLocationBuilder = new com.akhgupta.easylocation.EasyLocationRequestBuilder();
        easyLocationBuilder.setLocationRequest(mLocationRequest);
        easyLocationBuilder.setFallBackToLastLocationTime(3000);
        easyLocationBuilder.setLocationPermissionDialogTitle(this.getString(R.string.location_permission_dialog_title));
        easyLocationBuilder.setLocationPermissionDialogMessage("For The Transaction This Permission Needed");
        easyLocationBuilder.setLocationPermissionDialogNegativeButtonText("Cancel");
        easyLocationBuilder.setLocationPermissionDialogPositiveButtonText("Go");
        easyLocationBuilder.setLocationSettingsDialogTitle(this.getString(R.string.location_services_off));
        easyLocationBuilder.setLocationSettingsDialogMessage(this.getString(R.string.open_location_settings));
        // Built once and reused by every requestLocationUpdates call: after login, and again when
        // permission is denied or the provider is disabled.
        locationHelper = easyLocationBuilder.build();


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at each click, so a number edited after a failed attempt is the one sent.
                String senderMobileNo = senderMobileInput.getText().toString();

                if (senderMobileNo.isEmpty() || senderMobileNo.equals("")) {
                    ntdPage.showErrorDialog(NTDMTSend.this, "Kindly Provide Sender Mobile No.");
                } else {
                    // The loading state starts before the flowState check, so every early return
                    // below must end it with loadingFailed.
                    submitButton.startLoading();

                    if (flowState == 0) {
                        fetchCustomer(senderMobileNo);
                    } else if (flowState == 2) {

                        // Only emptiness of the OTP is checked; loadingFailed undoes the
                        // startLoading above so the button can be pressed again.
                        if (senderOtpInput.getText().toString().length() == 0) {
                            ntdPage.showErrorDialog(NTDMTSend.this, "Kindly Provide OTP");
                            submitButton.loadingFailed();
                            return;
                        }

                        // The verification request carries the sender mobile and the typed OTP
                        // under the NVC code, the same request the shared OTP dialog sends when
                        // otpMode is 1.
                        String inputXML = RequestBuilder.buildVerifyRequest("NVC",
                                senderMobileInput.getText().toString(), senderOtpInput.getText().toString());

                        String sData = basePage.buildSoapRequest(inputXML, "NTD_VerifyCustomer");
                        ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl() + "DMRService.asmx");
                        af.w("application/soap+xml");
                        af.addByteBody(sData.getBytes());
                        af.z("NTD_VerifyCustomer");
                        af.setPriority(Priority.HIGH);

                        af.v().getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError anError) {

                                if (anError.b() != 0) {
                                    Log.d(tag, "onError errorCode : " + anError.b());
                                    Log.d(tag, "onError errorBody : " + anError.a());
                                    Log.d(tag, "onError errorDetail : " + anError.c());
                                } else {
                                    Log.d(tag, "onError errorDetail : " + anError.c());
                                }
                                BasePage.hideProgressDialog();
                                submitButton.loadingFailed();
                                ntdPage.showErrorDialog(NTDMTSend.this,
                                        getResources().getString(R.string.common_error));
                            }

                            @Override
                            public void onResponse(String response) {

                                Log.d(tag, response);

                                if (!response.isEmpty()) {
                                    try {
                                        BasePage.hideProgressDialog();
                                        // The button shows success and resets after 2000 ms before
                                        // the status is read, so a refused OTP also ends the
                                        // loading this way.
                                        submitButton.loadingSuccessful();
                                        submitButton.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                submitButton.reset();
                                            }
                                        }, 2000);
                                        response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                                        JSONObject json = new JSONObject(response);
                                        JSONObject mrResp = json.getJSONObject("MRRESP");
                                        int status_code = mrResp.getInt("STCODE");

                                        if (status_code == 0) {
                                            ntdPage.showSuccessDialog(NTDMTSend.this, mrResp.getString("STMSG"));

                                            // On a verified OTP the OTP views are hidden and the
                                            // login is run again; flowState stays 2 until that
                                            // login's success sets it to 1.
                                            senderOtpInput.setVisibility(View.GONE);
                                            resendOtpView.setVisibility(View.GONE);
                                            fetchCustomer(senderMobileInput.getText().toString());

                                        } else {
                                            ntdPage.showErrorDialog(NTDMTSend.this, mrResp.getString("STMSG"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ntdPage.showErrorDialog(NTDMTSend.this,
                                                getResources().getString(R.string.common_error));
                                        BasePage.hideProgressDialog();
                                    }
                                } else {
                                    ntdPage.showErrorDialog(NTDMTSend.this,
                                            getResources().getString(R.string.common_error));
                                    BasePage.hideProgressDialog();
                                }
                            }
                        });

                    }
                }
            }
        });

        // Resending through sendOtpRequest also writes any OTP the reply returns into
        // senderOtpInput.
        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputXML = RequestBuilder.buildMobileRequest("NRCOTP", senderMobileInput.getText().toString());
                String sData = basePage.buildSoapRequest(inputXML, "NTD_ResendCOTP");
                sendOtpRequest(sData, "NTD_ResendCOTP");
            }
        });

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(NTDMTSend.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent so the same view can be set as the custom view of each
            // new send dialog built in onSendMoney.
            sendDialogView = inflater.inflate(R.layout.ntd_send_detail_custom_view, null);
            Button cancelBtn = sendDialogView.findViewById(R.id.bottomDialog_cancel);
            Button sendBtn = sendDialogView.findViewById(R.id.bottomDialog_send);

            sendAmountInput = sendDialogView.findViewById(R.id.send_amount);
            smsPinInput = sendDialogView.findViewById(R.id.smsPin);
            neftRadio = sendDialogView.findViewById(R.id.radioNEFT);
            impsRadio = sendDialogView.findViewById(R.id.radioIMPS);
            recipientNameView = sendDialogView.findViewById(R.id.summary_recepient_name);
            recipientAccountView = sendDialogView.findViewById(R.id.summary_recepient_acno);

            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // IMPS and NEFT flags come from the login reply saved by fetchCustomer; with
                    // both 0 no request is sent.
                    if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0
                            && prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
                        ntdPage.showErrorDialog(NTDMTSend.this, "Temporary Services Not Available");
                    } else {
                        String amt = sendAmountInput.getText().toString();
                        String smsPin = smsPinInput.getText().toString();

                        // Only emptiness of the amount is checked here; the text goes into the
                        // charge request exactly as typed.
                        if (amt.length() <= 0) {
                            ntdPage.showErrorDialog(NTDMTSend.this, "Kindly Enter Amount");
                        } else if (!smsPin.equals(SessionData.getSmsPin())) {
                            ntdPage.showErrorDialog(NTDMTSend.this, "Kindly Check SMS Pin");
                        } else {

                            // IMPS maps to 1 and anything else to 2; ChargeResponseListener labels
                            // the confirmation with the same mapping.
                            int trnnMode = 1;
                            if (impsRadio.isChecked()) {
                                trnnMode = 1;
                            } else {
                                trnnMode = 2;
                            }


                            // Only the charge is requested here; the transfer itself starts after
                            // the charge confirmation, through ConfirmSendListener and sendMoney.
                            getTransactionCharge(amt, trnnMode);
                        }
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling clears the selection and the dialog's fields and re-checks IMPS,
                    // because the same view is reused by the next send dialog.
                    selectedRecipient = null;

                    sendAmountInput.setText("");
                    smsPinInput.setText("");

                    recipientNameView.setText("");
                    recipientAccountView.setText("");
                    impsRadio.setChecked(true);

                    sendDialog.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            ntdPage.showErrorDialog(NTDMTSend.this,
                    getResources().getString(R.string.common_error));
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(NTDMTSend.LAYOUT_INFLATER_SERVICE);

            // The registration form is inflated once; every registration dialog built in
            // fetchCustomer reuses this view.
            registrationView = inflater.inflate(R.layout.ntd_registration_custom_layout, null);
            Button cancelBtn = registrationView.findViewById(R.id.bottomDialog_cancel);
            Button submitBtn = registrationView.findViewById(R.id.bottomDialog_register);
            regMobileInput = registrationView.findViewById(R.id.SenderMob);
            firstNameInput = registrationView.findViewById(R.id.SenderFName);
            lastNameInput = registrationView.findViewById(R.id.SenderLName);
            addressLine1Input = registrationView.findViewById(R.id.SenderAddr1);
            addressLine2Input = registrationView.findViewById(R.id.SenderAddr2);
            addressLine3Input = registrationView.findViewById(R.id.SenderAddr3);
            pincodeInput = registrationView.findViewById(R.id.SenderPincode);
            cityInput = registrationView.findViewById(R.id.SenderCity);
            stateSpinner = registrationView.findViewById(R.id.senderState);

            // Flag that stops the loop once a match is found, so only the first state whose id
            // equals the session state id is selected.
            boolean stateSelected = false;
            ArrayAdapter<StateItem> adp =
                    new StateAdapter(NTDMTSend.this, R.layout.listview_raw,
                            stateList);
            adp.notifyDataSetChanged();
            stateSpinner.setAdapter(adp);

            for (int i = 0; i < stateList.size(); i++) {
                if (stateList.get(i).getStateId() == SessionData.getStateId()) {
                    addressLine3Input.setText(stateList.get(i).getStateName());
                    stateSpinner.setSelection(i);
                    stateSelected = true;
                }

                if (stateSelected) {
                    break;
                }
            }

            addressLine1Input.setText(SessionData.getCity());
            addressLine2Input.setText(SessionData.getCity());
            cityInput.setText(SessionData.getCity());
            pincodeInput.setText(SessionData.getPincode());


            // Validation and the enrollment request live in RegisterClickListener, whose reply
            // handling ends in EnrollResponseListener.
            submitBtn.setOnClickListener(new RegisterClickListener(NTDMTSend.this));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the whole form, resets the spinner to position 0 and sets otpMode
                    // back to 0.
                    regMobileInput.setText("");
                    firstNameInput.setText("");
                    lastNameInput.setText("");
                    addressLine1Input.setText("");
                    addressLine2Input.setText("");
                    addressLine3Input.setText("");
                    pincodeInput.setText("");
                    cityInput.setText("");
                    stateSpinner.setSelection(0);
                    registrationDialog.dismiss();
                    otpMode = 0;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(NTDMTSend.LAYOUT_INFLATER_SERVICE);

            // One OTP view for both customer verification and beneficiary deletion; its buttons
            // read otpMode when clicked, not when wired.
            dbOtpView = inflater.inflate(R.layout.ntd_db_otp_custom_layout, null);
            Button cancelBtn = dbOtpView.findViewById(R.id.bottomDialog_cancel);
            Button submitBtn = dbOtpView.findViewById(R.id.bottomDialog_submit);
            benOtpInput = dbOtpView.findViewById(R.id.benOTP);
            resendDbOtpView = dbOtpView.findViewById(R.id.resendDBOTPTxt);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel re-enables the beneficiary resend link, which a successful resend
                    // disables.
                    benOtpInput.setText("");
                    resendDbOtpView.setEnabled(true);
                    dbOtpDialog.dismiss();
                }
            });

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String otp = benOtpInput.getText().toString();

                    // Only emptiness is checked; the progress dialog shown next is hidden by every
                    // reply path below.
                    if (otp.isEmpty() || otp.equals("")) {
                        ntdPage.showErrorDialog(NTDMTSend.this, "Kindly Enter OTP");
                    } else {
                        BasePage.showProgressDialog(NTDMTSend.this);

                        String inputXML = "";
                        String method = "";

                        // otpMode is read here, at click time. With 1 the sender mobile and OTP
                        // are verified; otherwise the sender id saved at login, pendingRef and the
                        // OTP are submitted.
                        if (otpMode == 1) {
                            inputXML = RequestBuilder.buildVerifyRequest("NVC",
                                    senderMobileInput.getText().toString(), otp);
                            method = "NTD_VerifyCustomer";
                        } else {
                            inputXML = RequestBuilder.buildSubmitOtpRequest("NSDBOTP",
                                    prefs.getString(SenderPreferences.KEY_SENDER_ID, ""), pendingRef, otp);
                            method = "NTD_SubmitDBOTP";
                        }

                        String sData = basePage.buildSoapRequest(inputXML, method);

                        ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl() + "DMRService.asmx");
                        af.w("application/soap+xml");
                        af.addByteBody(sData.getBytes());
                        af.z(method);
                        af.setPriority(Priority.HIGH);

                        af.v().getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError anError) {
                                if (anError.b() != 0) {
                                    Log.d(tag, "onError errorCode : " + anError.b());
                                    Log.d(tag, "onError errorBody : " + anError.a());
                                    Log.d(tag, "onError errorDetail : " + anError.c());
                                } else {
                                    Log.d(tag, "onError errorDetail : " + anError.c());
                                }
                                BasePage.hideProgressDialog();
                                ntdPage.showErrorDialog(NTDMTSend.this,
                                        getResources().getString(R.string.common_error));
                            }

                            @Override
                            public void onResponse(String response) {

                                Log.d(tag, response);

                                if (!response.isEmpty()) {
                                    try {
                                        BasePage.hideProgressDialog();
                                        response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                                        JSONObject json = new JSONObject(response);
                                        Log.d(tag, "" + json);
                                        JSONObject mrResp = json.getJSONObject("MRRESP");
                                        int status_code = mrResp.getInt("STCODE");

                                        if (status_code == 0) {
                                            // The dialog closes only on success; after a refusal
                                            // it stays open with the typed OTP for another try.
                                            dbOtpDialog.dismiss();

                                            // A verified customer is logged in again so the
                                            // details and recipients load.
                                            if (otpMode == 1) {
                                                ntdPage.showSuccessDialog(NTDMTSend.this, mrResp.getString("STMSG"));
                                                fetchCustomer(senderMobileInput.getText().toString());
                                            } else {
                                                // A confirmed deletion replaces the list with the
                                                // recipients in STMSG.
                                                recipients.clear();

                                                // STMSG may be an array (one recipient per element),
                                                // an object (one recipient, kept only if it has RNO)
                                                // or anything else, which leaves the list empty.
                                                Object checkObject = mrResp.get("STMSG");

                                                if (checkObject instanceof JSONArray) {
                                                    JSONArray customerArray = mrResp.getJSONArray("STMSG");

                                                    for (int i = 0; i < customerArray.length(); i++) {
                                                        JSONObject json1 = customerArray.getJSONObject(i);

                                                        JSONObject item = json1;

                                                        Recipient beneficiary = new Recipient();
                                                        beneficiary.setRecipientNo(item.getString("RNO"));
                                                        beneficiary.setRecipientId(item.getString("RID"));
                                                        beneficiary.setRecipientName(item.getString("RNM"));
                                                        beneficiary.setRecipientMobile(item.getString("RMNO"));
                                                        beneficiary.setBankName(item.getString("RBNM"));
                                                        beneficiary.setIfsc(item.getString("RIFSC"));
                                                        beneficiary.setAccountNo(item.getString("RACNO"));
                                                        beneficiary.setAccountStatus(item.getInt("ASTATUS"));


                                                        recipients.add(beneficiary);
                                                    }
                                                } else if (checkObject instanceof JSONObject) {
                                                    JSONObject json1 = mrResp.getJSONObject("STMSG");

                                                    if (json1.has("RNO")) {

                                                        Recipient beneficiary = new Recipient();
                                                        beneficiary.setRecipientNo(json1.getString("RNO"));
                                                        beneficiary.setRecipientId(json1.getString("RID"));
                                                        beneficiary.setRecipientName(json1.getString("RNM"));
                                                        beneficiary.setRecipientMobile(json1.getString("RMNO"));
                                                        beneficiary.setBankName(json1.getString("RBNM"));
                                                        beneficiary.setIfsc(json1.getString("RIFSC"));
                                                        beneficiary.setAccountNo(json1.getString("RACNO"));
                                                        beneficiary.setAccountStatus(json1.getInt("ASTATUS"));

                                                        recipients.add(beneficiary);
                                                    }
                                                }

                                                // The OTP is cleared only on success, so the shared
                                                // view starts empty the next time the dialog is
                                                // built.
                                                benOtpInput.setText("");

                                                ntdPage.showSuccessDialog(NTDMTSend.this, "Beneficiary Deleted Successfully");

                                                // A non-empty list is pushed into the existing
                                                // adapter; an empty one swaps the list for the
                                                // no-recipients view.
                                                if (recipients != null && recipients.size() > 0) {
                                                    recipientAdapter.clearItems();
                                                    recipientAdapter.setItems(recipients);
                                                    recipientAdapter.notifyDataSetChanged();
                                                } else {
                                                    noRecipientsView.setVisibility(View.VISIBLE);
                                                    refreshLayout.setVisibility(View.GONE);
                                                }
                                            }
                                        } else {
                                            ntdPage.showErrorDialog(NTDMTSend.this, mrResp.getString("STMSG"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ntdPage.showErrorDialog(NTDMTSend.this,
                                                getResources().getString(R.string.common_error));
                                        BasePage.hideProgressDialog();
                                    }
                                } else {
                                    ntdPage.showErrorDialog(NTDMTSend.this,
                                            getResources().getString(R.string.common_error));
                                    BasePage.hideProgressDialog();
                                }
                            }
                        });
                    }
                }
            });

            resendDbOtpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog shown here is hidden by sendOtpRequest on every reply
                    // path.
                    BasePage.showProgressDialog(NTDMTSend.this);

                    String inputXML = "";
                    String method = "";

                    // Same split as the submit button: 1 resends the customer OTP for the sender
                    // mobile, and any other value resends the beneficiary OTP for the saved sender
                    // id and pendingRef.
                    if (otpMode == 1) {
                        inputXML = RequestBuilder.buildMobileRequest("NRCOTP",
                                senderMobileInput.getText().toString());
                        method = "NTD_ResendCOTP";
                    } else {
                        inputXML = RequestBuilder.buildResendOtpRequest("NRDBOTP",
                                prefs.getString(SenderPreferences.KEY_SENDER_ID, ""), pendingRef);
                        method = "NTD_ResendDBOTP";
                    }
                    String sData = basePage.buildSoapRequest(inputXML, method);
                    sendOtpRequest(sData, method);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BasePage.hideProgressDialog();
            ntdPage.showErrorDialog(NTDMTSend.this,
                    getResources().getString(R.string.common_error));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_menu, menu);

        // While hideAddMenu is true every inflated item is hidden; after a successful login,
        // invalidateOptionsMenu reruns this with the flag false.
        if (hideAddMenu) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The add screen's result comes back to onActivityResult under ADD_RECIPIENT and, on
        // RESULT_OK, reloads the list.
        if (id == R.id.action_add_beneficiary) {

            Intent in = new Intent(this, NTDAddRecipient.class);
            startActivityForResult(in, RequestCodes.ADD_RECIPIENT);
        }

        return true;
    }


    /**
     * Sends the NCSL login for the given mobile and acts on the status. 0 loads the sender and
     * recipients, 2 offers registration, 3 asks for an OTP, and anything else shows the message;
     * every path ends the submit button's loading state.
     */
    final void fetchCustomer(String senderMobileNo) {
        String inputXML = RequestBuilder.buildMobileRequest("NCSL", senderMobileNo);
        String sData = basePage.buildSoapRequest(inputXML, "NTD_CustomerLogin");
        ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl() + "DMRService.asmx");
        af.w("application/soap+xml");
        af.addByteBody(sData.getBytes());
        af.z("NTD_CustomerLogin");
        af.setPriority(Priority.HIGH);

        af.v().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {

                if (anError.b() != 0) {
                    Log.d(tag, "onError errorCode : " + anError.b());
                    Log.d(tag, "onError errorBody : " + anError.a());
                    Log.d(tag, "onError errorDetail : " + anError.c());
                } else {
                    Log.d(tag, "onError errorDetail : " + anError.c());
                }

                // Network failure: the button shows failure and flowState returns to 0, so the
                // next submit retries the login.
                submitButton.loadingFailed();
                ntdPage.showErrorDialog(NTDMTSend.this,
                        getResources().getString(R.string.common_error));
                flowState = 0;
            }

            @Override
            public void onResponse(String response) {

                if (!response.isEmpty()) {
                    try {
                        // Cuts out the text from the first '{' to the last '}'; if either brace is
                        // missing, the substring or parse throws and the catch resets flowState.
                        response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                        JSONObject json = new JSONObject(response);
                        Log.d(tag, "" + json);
                        JSONObject mrResp = json.getJSONObject("MRRESP");
                        int status_code = mrResp.getInt("STCODE");

                        if (status_code == 0) {

                            submitButton.loadingSuccessful();
                            submitButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.reset();
                                }
                            }, 2000);

                            // flowState 1 leaves the login and verification branches of the submit
                            // handler behind.
                            flowState = 1;

                            // Hides the soft keyboard of whichever view has focus, since the input
                            // layout is replaced by the detail layout below.
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            JSONObject stmsgJson = mrResp.getJSONObject("STMSG");

                            // Sender id, name, limit, IMPS, NEFT and location flags are stored so
                            // the send button, onSendMoney, sendMoney and the OTP requests can
                            // read them later.
                            prefs.saveSender(stmsgJson.getInt("CNO"), stmsgJson.getString("CMNO")
                                    , stmsgJson.getString("CNM"), stmsgJson.getString("LIMIT"),
                                    stmsgJson.getString("RVC"), stmsgJson.getInt("IMPS"),
                                    stmsgJson.getInt("NEFT"), stmsgJson.getInt("LOCATION"));

                            senderNameView.setText(stmsgJson.getString("CNM"));
                            senderMobileView.setText(stmsgJson.getString("CMNO"));
                            limitView.setText(stmsgJson.getString("LIMIT"));

                            // RECP is optional; when absent the list views are left as they were.
                            // Entries are appended to recipients, so callers that need a fresh
                            // list, such as reloadRecipients, clear it first.
                            if (stmsgJson.has("RECP")) {
                                Object checkObject = stmsgJson.get("RECP");

                                // RECP arrives as an array when there are several recipients and
                                // as a single object otherwise; both are turned into Recipient
                                // entries with the same keys.
                                if (checkObject instanceof JSONArray) {
                                    JSONArray customerArray = stmsgJson.getJSONArray("RECP");

                                    for (int i = 0; i < customerArray.length(); i++) {
                                        JSONObject json1 = customerArray.getJSONObject(i);

                                        JSONObject item = json1;

                                        Recipient beneficiary = new Recipient();
                                        beneficiary.setRecipientNo(item.getString("RNO"));
                                        beneficiary.setRecipientId(item.getString("RID"));
                                        beneficiary.setRecipientName(item.getString("RNM"));
                                        beneficiary.setRecipientMobile(item.getString("RMNO"));
                                        beneficiary.setBankName(item.getString("RBNM"));
                                        beneficiary.setIfsc(item.getString("RIFSC"));
                                        beneficiary.setAccountNo(item.getString("RACNO"));
                                        beneficiary.setAccountStatus(item.getInt("ASTATUS"));

                                        recipients.add(beneficiary);
                                    }
                                } else if (checkObject instanceof JSONObject) {
                                    JSONObject json1 = stmsgJson.getJSONObject("RECP");


                                    Recipient beneficiary = new Recipient();
                                    beneficiary.setRecipientNo(json1.getString("RNO"));
                                    beneficiary.setRecipientId(json1.getString("RID"));
                                    beneficiary.setRecipientName(json1.getString("RNM"));
                                    beneficiary.setRecipientMobile(json1.getString("RMNO"));
                                    beneficiary.setBankName(json1.getString("RBNM"));
                                    beneficiary.setIfsc(json1.getString("RIFSC"));
                                    beneficiary.setAccountNo(json1.getString("RACNO"));
                                    beneficiary.setAccountStatus(json1.getInt("ASTATUS"));

                                    recipients.add(beneficiary);


                                }

                                // setupRecipientList builds a new adapter on the whole list; with
                                // no recipients the empty-state view is shown instead.
                                if (recipients != null && recipients.size() > 0) {
                                    setupRecipientList();
                                } else {
                                    noRecipientsView.setVisibility(View.VISIBLE);
                                    refreshLayout.setVisibility(View.GONE);
                                }
                            }


                            // Shows the add-recipient menu from now on by re-running
                            // onCreateOptionsMenu.
                            hideAddMenu = false;
                            invalidateOptionsMenu();

                            inputLayout.setVisibility(View.GONE);
                            detailLayout.setVisibility(View.VISIBLE);

                            // Location is only requested when the login reply's location flag is
                            // 1, which is also when sendMoney demands a location.
                            if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
                                requestLocationUpdates(locationHelper);
                            }

                        } else if (status_code == 2) {
                            submitButton.loadingFailed();
                            com.awesomedialog.blennersilva.awesomedialoglibrary.b dialog =
                                    new com.awesomedialog.blennersilva.awesomedialoglibrary.b(NTDMTSend.this);
                            dialog.m(AppConfig.getDialogTitle());
                            dialog.k(mrResp.getString("STMSG"));
                            dialog.h(R.color.dialogErrorBackgroundColor);
                            dialog.j(R.drawable.ic_dialog_error,
                                    R.color.white);
                            dialog.g(true);
                            dialog.q(getString(R.string.dialog_ok_button));
                            dialog.p(R.color.dialogErrorBackgroundColor);
                            dialog.q(getString(R.string.dialog_ok_button));
                            dialog.r(new com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a() {
                                @Override
                                public void a() {
                                    // The registration form is prefilled with the mobile just
                                    // looked up and wrapped in a new bottom dialog around the
                                    // shared registrationView.
                                    regMobileInput.setText(senderMobileNo);
                                    com.github.javiersantos.bottomdialogs.BottomDialog.Builder bottomDialogBuilder =
                                            new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(NTDMTSend.this);
                                    bottomDialogBuilder.setTitle(getResources().getString(R.string.ntd_registration));
                                    bottomDialogBuilder.setIcon(AppConfig.getBottomDialogContent());
                                    bottomDialogBuilder.setCancelable(false);
                                    bottomDialogBuilder.setCustomView(registrationView);
                                    registrationDialog = bottomDialogBuilder.build();
                                    registrationDialog.show();
                                }
                            });
                            dialog.n();

                        } else if (status_code == 3) {
                            // Status 3: the OTP field and resend link appear, flowState becomes 2
                            // so the next submit verifies, and a resend request is sent at once.
                            senderOtpInput.setVisibility(View.VISIBLE);
                            resendOtpView.setVisibility(View.VISIBLE);

                            flowState = 2;

                            ntdPage.showErrorDialog(NTDMTSend.this, mrResp.getString("STMSG"));

                            String inputXML = RequestBuilder.buildMobileRequest("NRCOTP", senderMobileInput.getText().toString());
                            String sData = basePage.buildSoapRequest(inputXML, "NTD_ResendCOTP");
                            // sendOtpRequest writes any OTP the reply contains into
                            // senderOtpInput.
                            sendOtpRequest(sData, "NTD_ResendCOTP");

                            submitButton.loadingFailed();

                        } else {

                            // Any other status shows the server message and brings back the input
                            // layout; flowState is left unchanged.
                            submitButton.loadingFailed();
                            ntdPage.showErrorDialog(NTDMTSend.this, mrResp.getString("STMSG"));

                            inputLayout.setVisibility(View.VISIBLE);
                            detailLayout.setVisibility(View.GONE);

                        }
                    } catch (Exception e) {
                        // Parse failures end the loading, show the generic error and reset
                        // flowState to 0.
                        submitButton.loadingFailed();
                        e.printStackTrace();
                        ntdPage.showErrorDialog(NTDMTSend.this,
                                getResources().getString(R.string.common_error));
                        flowState = 0;
                    }
                } else {
                    submitButton.loadingFailed();
                    ntdPage.showErrorDialog(NTDMTSend.this,
                            getResources().getString(R.string.common_error));
                    flowState = 0;
                }
            }
        });
    }

    /**
     * Lays out the list by screen width and wires swipe-to-refresh. At 1200 dp or more it uses
     * three grid columns, at 800 dp or more two, and below that a single list; a phone 411 dp wide
     * gets the single list.
     */
    private void setupRecipientList() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_recycler_view);

        if (this.screenWidthDp() >= 1200) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        } else if (this.screenWidthDp() >= 800) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        // A new adapter is created on every call and given the current recipients list.
        recipientAdapter = new RecipientAdapter(NTDMTSend.this);
        recyclerView.setAdapter(recipientAdapter);
        recipientAdapter.setItems(recipients);
        recipientAdapter.setupItems();
        recipientAdapter.setupLayout();

        refreshLayout = findViewById(R.id.swipe_refresh_layout_recycler_view);
        refreshLayout.setVisibility(View.VISIBLE);
        noRecipientsView.setVisibility(View.GONE);
        refreshLayout.setColorSchemeResources(
                R.color.google_blue,
                R.color.google_green,
                R.color.google_red,
                R.color.google_yellow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh waits 2000 ms before paging the adapter and stopping the spinner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh count cycles through 1..5
                        if (refreshPage > 4) {
                            // After page 5 the counter drops to 0, so the next increment passes 1
                            // again: 4 gives 5, then 5 resets and gives 1.
                            refreshPage = 0;
                        }

                        recipientAdapter.refresh(++refreshPage);

                        // Stop refresh animation
                        refreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Sends the NTR transfer for selectedRecipient, which onSendMoney must have set. On success it
     * updates the session balance, discount and outstanding, the limit view and the send dialog.
     */
    final void sendMoney(String amount, int trnnMd) {
        try {

            if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
                // Blocks only while all three location strings are empty; onLocationReceived sets
                // them together, so one fix is enough.
                if (longitude.isEmpty() && latitude.isEmpty() && accuracy.isEmpty()) {
                    ntdPage.showErrorDialog(NTDMTSend.this, "Location detail not found");
                    return;
                }
            }


            BasePage.showProgressDialog(this);

            // The transfer carries the amount, mode, the sender id saved at login, the recipient
            // number and the last location strings.
            String inputXML = RequestBuilder.buildTransactionRequest("NTR",
                    amount, trnnMd, prefs.getString(SenderPreferences.KEY_SENDER_ID, ""),
                    selectedRecipient.getRecipientNo(), longitude, latitude, accuracy);

            String sData = basePage.buildSoapRequest(inputXML, "NTD_TransactionRequest");

            // Timeouts of 3 minutes for connect, read and write are set on this transfer request
            // only; no other request here sets a client.
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(3, TimeUnit.MINUTES);
            builder.readTimeout(3, TimeUnit.MINUTES);
            builder.writeTimeout(3, TimeUnit.MINUTES);
            OkHttpClient okHttpClient = builder.build();

            ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl() + "DMRService.asmx");
            af.w("application/soap+xml");
            af.addByteBody(sData.getBytes());
            af.z("NTD_TransactionRequest");
            af.setPriority(Priority.HIGH);
            af.setOkHttpClient(okHttpClient);

            af.v().getAsString(new StringRequestListener() {
                @Override
                public void onError(ANError anError) {
                    if (anError.b() != 0) {
                        Log.d(tag, "onError errorCode : " + anError.b());
                        Log.d(tag, "onError errorBody : " + anError.a());
                        Log.d(tag, "onError errorDetail : " + anError.c());
                    } else {
                        Log.d(tag, "onError errorDetail : " + anError.c());
                    }
                    BasePage.hideProgressDialog();
                    ntdPage.showErrorDialog(NTDMTSend.this,
                            getResources().getString(R.string.common_error));
                }

                @Override
                public void onResponse(String response) {

                    if (!response.isEmpty()) {
                        try {
                            response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                            JSONObject json = new JSONObject(response);
                            Log.d(tag, "" + json);
                            JSONObject mrResp = json.getJSONObject("MRRESP");
                            int status_code = mrResp.getInt("STCODE");
                            // Hidden after the status is read, before branching, so both outcomes
                            // run without the spinner.
                            BasePage.hideProgressDialog();
                            if (status_code == 0) {
                                // On success the send dialog closes and its fields are cleared
                                // with IMPS re-checked; selectedRecipient stays set until the next
                                // onSendMoney.
                                sendDialog.dismiss();
                                ntdPage.showSuccessDialog(NTDMTSend.this, mrResp.getString("STMSG"));

                                // Session balance, discount and outstanding are set from the reply
                                // before updateBalance runs, so the refresh has the new values.
                                SessionData.setBalance(mrResp.getString("BALANCE"));
                                SessionData.setDiscount(mrResp.getString("DISCOUNT"));
                                SessionData.setOutstanding(mrResp.getString("OS"));

                                limitView.setText(mrResp.getString("LIMIT"));
                                recipientNameView.setText("");
                                recipientAccountView.setText("");
                                impsRadio.setChecked(true);
                                sendAmountInput.setText("");
                                smsPinInput.setText("");

                                BasePage.updateBalance(NTDMTSend.this);
                            } else {
                                // A refusal leaves the send dialog open with the amount and pin
                                // still filled.
                                ntdPage.showErrorDialog(NTDMTSend.this, mrResp.getString("STMSG"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BasePage.hideProgressDialog();
                            ntdPage.showErrorDialog(NTDMTSend.this,
                                    getResources().getString(R.string.common_error));
                        }
                    } else {
                        BasePage.hideProgressDialog();
                        ntdPage.showErrorDialog(NTDMTSend.this,
                                getResources().getString(R.string.common_error));
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building the request, for example with selectedRecipient null,
            // hides the progress dialog and shows the generic error.
            e.printStackTrace();
            BasePage.hideProgressDialog();
            ntdPage.showErrorDialog(NTDMTSend.this,
                    getResources().getString(R.string.common_error));
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
        // When location is required, updates are requested again after a denial so the user is
        // asked once more.
        if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
            requestLocationUpdates(locationHelper);
        }
    }

    @Override
    public void onLocationProviderEnabled() {
        Toast.makeText(this, "Provider Enabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationProviderDisabled() {
        Toast.makeText(this, "Provider Disabled", Toast.LENGTH_LONG).show();
        // Same as a denial: a disabled provider triggers another request when location is
        // required.
        if (prefs.getInt(SenderPreferences.KEY_LOCATION, 0) == 1) {
            requestLocationUpdates(locationHelper);
        }
    }

    @Override
    public void onLocationPermissionGranted() {

    }

    @Override
    public void onLocationReceived(Location location) {
        // Stored as strings for the request builder; a fix at latitude 12.5 is kept as "12.5".
        latitude = "" + location.getLatitude();
        longitude = "" + location.getLongitude();
        accuracy = "" + location.getAccuracy();
    }

    @Override
    public void onSendMoney(int index) {
        // With both modes off, both radios are unchecked, an error is shown and no send dialog
        // opens.
        if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0
                && prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
            impsRadio.setChecked(false);
            neftRadio.setChecked(false);
            ntdPage.showErrorDialog(NTDMTSend.this, "Temporary Services Not Available");
            return;
        } else {
            // Each mode's radio is hidden when its flag is 0, so only enabled modes can be picked.
            if (prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
                impsRadio.setVisibility(View.GONE);
            } else {
                impsRadio.setVisibility(View.VISIBLE);
            }

            if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0) {
                neftRadio.setVisibility(View.GONE);
            } else {
                neftRadio.setVisibility(View.VISIBLE);
            }
        }

        // Default choice: NEFT off gives IMPS, IMPS off gives NEFT, both on gives IMPS.
        if (prefs.getInt(SenderPreferences.KEY_NEFT, 0) == 0) {
            impsRadio.setChecked(true);
        } else {
            if (prefs.getInt(SenderPreferences.KEY_IMPS, 0) == 0) {
                neftRadio.setChecked(true);
            } else {
                impsRadio.setChecked(true);
            }
        }

        // The index refers to recipients, so it must come from the same list the adapter was
        // given.
        selectedRecipient = recipients.get(index);
        recipientNameView.setText(selectedRecipient.getRecipientName() + " - " + selectedRecipient.getRecipientMobile());
        recipientAccountView.setText(selectedRecipient.getBankName() + " - " + selectedRecipient.getAccountNo());

        // A new non-cancelable bottom dialog is built around the shared sendDialogView each time.
        com.github.javiersantos.bottomdialogs.BottomDialog.Builder bottomDialogBuilder =
                new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(this);
        bottomDialogBuilder.setTitle(getResources().getString(R.string.ntd_send_money));
        bottomDialogBuilder.setIcon(AppConfig.getBottomDialogContent());
        bottomDialogBuilder.setCancelable(false);
        bottomDialogBuilder.setCustomView(sendDialogView);

        sendDialog = bottomDialogBuilder.build();

        sendDialog.show();
    }

    /**
     * Requests the NGTC charge for the amount and mode, with empty location strings.
     * ChargeResponseListener receives the reply and keeps the amount and mode for a later
     * sendMoney.
     */
    private void getTransactionCharge(String amt, int trnMd) {
        try {

            BasePage.showProgressDialog(this);

            String inputXML = RequestBuilder.buildTransactionRequest("NGTC",
                    amt, trnMd, prefs.getString(SenderPreferences.KEY_SENDER_ID, ""),
                    selectedRecipient.getRecipientNo(), "", "", "");

            String sData = basePage.buildSoapRequest(inputXML, "NTD_GetTransactionCharge");

            ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl() + "DMRService.asmx");
            af.w("application/soap+xml");
            af.addByteBody(sData.getBytes());
            af.z("NTD_GetTransactionCharge");
            af.setPriority(Priority.HIGH);

            af.v().getAsString(new ChargeResponseListener(NTDMTSend.this, trnMd, amt));
        } catch (Exception e) {
            // Only the progress dialog is hidden here; no error dialog is shown.
            BasePage.hideProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Sends an OTP resend request built by the caller and handles the reply. It serves the
     * customer resend link, the shared OTP dialog's resend link and the status-3 login path.
     */
    private void sendOtpRequest(String sData, String method) {
        try {
            ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl() + "DMRService.asmx");
            af.w("application/soap+xml");
            af.addByteBody(sData.getBytes());
            af.z(method);
            af.setPriority(Priority.HIGH);
            af.v().getAsString(new StringRequestListener() {
                @Override
                public void onError(ANError anError) {
                    if (anError.b() != 0) {
                        Log.d(tag, "onError errorCode : " + anError.b());
                        Log.d(tag, "onError errorBody : " + anError.a());
                        Log.d(tag, "onError errorDetail : " + anError.c());
                    } else {
                        Log.d(tag, "onError errorDetail : " + anError.c());
                    }
                    // Callers that showed a progress dialog rely on this and the other paths to
                    // hide it.
                    BasePage.hideProgressDialog();
                    ntdPage.showErrorDialog(NTDMTSend.this,
                            getResources().getString(R.string.common_error));
                }

                @Override
                public void onResponse(String response) {
                    if (!response.isEmpty()) {
                        try {
                            BasePage.hideProgressDialog();

                            response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                            JSONObject json = new JSONObject(response);
                            JSONObject mrResp = json.getJSONObject("MRRESP");
                            int status_code = mrResp.getInt("STCODE");

                            // On status 0 the beneficiary resend link is disabled, if the OTP view
                            // was inflated, and the customer link enabled. After that, whatever
                            // the status, the returned OTP, or an empty string when there is none,
                            // goes into benOtpInput for NTD_ResendDBOTP and into senderOtpInput
                            // otherwise.
                            if (status_code == 0) {
                                if (resendDbOtpView != null)
                                    resendDbOtpView.setEnabled(false);
                                resendOtpView.setEnabled(true);
                            }


                            (method.equals("NTD_ResendDBOTP") ? benOtpInput : senderOtpInput).setText(mrResp.has("OTP") ? mrResp.getString("OTP") : "");
                            // STMSG is shown for any status, success or not.
                            Toast.makeText(NTDMTSend.this, mrResp.getString("STMSG"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            BasePage.hideProgressDialog();
                            ntdPage.showErrorDialog(NTDMTSend.this,
                                    getResources().getString(R.string.common_error));
                        }
                    } else {
                        BasePage.hideProgressDialog();
                        ntdPage.showErrorDialog(NTDMTSend.this,
                                getResources().getString(R.string.common_error));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BasePage.hideProgressDialog();
            ntdPage.showErrorDialog(NTDMTSend.this,
                    getResources().getString(R.string.common_error));
        }
    }

    /**
     * Called for a recipient deletion. flowType 1 means an OTP is needed: otpMode becomes 2, the
     * given OTP is prefilled and the shared OTP dialog opens. Any other flowType means the
     * deletion is done and the list is replaced.
     */
    @Override
    public void onDeleteRecipient(String pendingReq, int flowTYpe, String otp, ArrayList<Recipient> arrayList) {
        try {
            // Kept for the beneficiary-OTP submit and resend requests that the shared OTP dialog
            // sends.
            pendingRef = pendingReq;

            if (flowTYpe == 1) {
                otpMode = 2;

                benOtpInput.setText(otp);

                com.github.javiersantos.bottomdialogs.BottomDialog.Builder bottomDialogBuilder =
                        new com.github.javiersantos.bottomdialogs.BottomDialog.Builder(NTDMTSend.this);
                bottomDialogBuilder.setTitle("Delete Beneficiary OTP");
                bottomDialogBuilder.setIcon(AppConfig.getBottomDialogContent());
                bottomDialogBuilder.setCancelable(false);
                bottomDialogBuilder.setCustomView(dbOtpView);

                dbOtpDialog = bottomDialogBuilder.build();
                dbOtpDialog.show();
            } else {
                otpMode = 0;

                ntdPage.showSuccessDialog(NTDMTSend.this, "Beneficiary Deleted Successfully");

                // A non-empty list replaces recipients and the adapter's items; an empty or null
                // one shows the no-recipients view.
                if (arrayList != null && arrayList.size() > 0) {
                    recipients.clear();
                    recipients.addAll(arrayList);
                    recipientAdapter.clearItems();
                    recipientAdapter.setItems(recipients);
                } else {
                    noRecipientsView.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRecipientAdded(ArrayList<Recipient> arrayList) {
        ntdPage.showSuccessDialog(NTDMTSend.this, "Beneficiary Added Successfully");

        // The same replacement as after a deletion: a non-empty list is copied in, otherwise the
        // empty-state view is shown.
        if (arrayList != null && arrayList.size() > 0) {
            recipients.clear();
            recipients.addAll(arrayList);
            recipientAdapter.clearItems();
            recipientAdapter.setItems(recipients);
        } else {
            noRecipientsView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the add-recipient screen reloads; any other result leaves the list
        // as it is.
        if (requestCode == RequestCodes.ADD_RECIPIENT) {
            if (resultCode == Activity.RESULT_OK) {
                reloadRecipients();
            }
        }
    }

    /** The sender's recipients as the server has them now, through the login request. */
    public void reloadRecipients() {
        // Cleared first because fetchCustomer appends the returned recipients to this list.
        recipients.clear();
        fetchCustomer(senderMobileInput.getText().toString());
    }


    /**
     * Width in dp is pixels divided by density, truncated: 1080 px at density 2.625 gives 411.
     */
    int screenWidthDp() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int widthDp = (int) (widthPixels / density);
        return widthDp;
    }
}
