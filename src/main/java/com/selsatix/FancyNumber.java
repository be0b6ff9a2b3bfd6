/*
 * Lets the user pick an operator and enter a mobile number, then posts a SOAP-wrapped query to
 * serviceUrl through Volley and lists the returned fancy numbers in a RecyclerView. onCreate wires
 * the views, fills the operator spinner, copies the session level values into GlobalVariables and
 * runs a first load. The submit button and reload() repeat the same load. Each load reads the
 * trimmed input and selectedOperator, which only the spinner listener updates. A successful reply
 * also replaces the static FancyNumberBean report list, which FancyNumberReport reads to show the
 * same results.
 */
package com.selsatix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmodulelib.AppController;
import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.FancyNumberBean;
import com.allmodulelib.BeansLib.OperatorBean;
import com.allmodulelib.BeansLib.SessionData;
import com.allmodulelib.GlobalVariables;
import com.allmodulelib.HelperLib.DatabaseHelper;
import com.allmodulelib.RequestBuilder;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.selsatix.CrashingReport.CrashReportHandler;
import com.selsatix.Interfaces.Reloadable;
import com.selsatix.adapter.FancyNumberAdapter;
import com.selsatix.adapter.OperatorAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class FancyNumber extends BaseActivity implements Reloadable{

    Spinner operatorSpinner;
    Button submitButton;
    EditText mobileInput;
    /**
     * serviceId comes from resources in onCreate and picks which operators getOperatorList
     * returns; mobileNumber is overwritten with the trimmed input on every load.
     */
    String serviceId, mobileNumber;
    RecyclerView lastRechargeList;
    OperatorAdapter operatorAdapter;
    ArrayList<OperatorBean> operators;
    /**
     * Starts empty and is set only by the spinner listener. onCreate calls loadFancyNumbers before
     * that listener is attached, so the first request carries the empty string as its operator.
     */
    String selectedOperator;

    /**
     * Sets selectedOperator to an empty string so it is never null when the first request is
     * built.
     */
    public FancyNumber() {
        this.selectedOperator = "";
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise HomePage is started with CLEAR_TOP, so
        // activities above an existing HomePage in the task are removed, and this screen finishes.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Intent intent;
            intent = new Intent(this, HomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fancynumber);

        // A new CrashReportHandler is installed only when the current default handler is not
        // already one, so re-creating the screen does not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
        }

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_fancynumber) + "</font>"));
        DatabaseHelper SH = new DatabaseHelper(this);

        serviceId = getResources().getString(R.string.fancynumberserviceid);

        operatorSpinner = findViewById(R.id.fncyoprList);
        mobileInput = findViewById(R.id.pCustomermobile);
        submitButton = findViewById(R.id.submit_fancy);
        lastRechargeList = findViewById(R.id.last_recharge);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        lastRechargeList.setLayoutManager(mLayoutManager);
        lastRechargeList.setItemAnimator(new DefaultItemAnimator());

        // The same "pr" tag goes to OperatorAdapter below, and the returned list is shared by
        // both.
        operators = getOperatorList(this, serviceId, "pr", "PayUMoneySDK Sample");

        String[] permissionsrequired = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean haspermission = BasePage.hasPermissions(this, permissionsrequired);

        // Both storage permissions are requested with request code 1 when either is missing. The
        // spinner gets its adapter either way, as the operators come from the app's own database.
        if (!haspermission) {
            ActivityCompat.requestPermissions(this,
                    permissionsrequired, 1);
        }
        operatorAdapter = new OperatorAdapter(this, R.layout.spinner_item_row, operators, "pr");
        operatorSpinner.setAdapter(operatorAdapter);

        try
        {
            // Both session strings must be non-empty before parsing. If level is "3" and
            // levelLimit is "x", level becomes 3, then the parse throws, and levelLimit keeps its
            // old value. onCreateOptionsMenu uses these globals to choose its menu.
            if(!(SessionData.getLevel().equalsIgnoreCase("")) && !(SessionData.getLevelLimit().equalsIgnoreCase(""))) {

                GlobalVariables.level = Integer.parseInt(SessionData.getLevel());
                GlobalVariables.levelLimit = Integer.parseInt(SessionData.getLevelLimit());
            }
        }
        catch(NumberFormatException ne)
        {
            ne.printStackTrace();
            Crashlytics.logException(ne);
        }

        AlertDialog.Builder pDialog = new AlertDialog.Builder(this);
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);

        // Runs one query as soon as the screen opens, before the user has typed a number or picked
        // an operator.
        loadFancyNumbers();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFancyNumbers();
            }
        });
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                OperatorBean op = operatorAdapter.getItem(position);
                // The code is only stored here; no request is sent until the next submit or
                // reload.
                selectedOperator = op.getOperatorCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // With level 3 and levelLimit 2 the menu_rt menu is used; with level 1 and levelLimit 2
        // only menu_signout is shown.
        if (GlobalVariables.level >= GlobalVariables.levelLimit) {

            inflater.inflate(R.menu.menu_rt, menu);

        } else {
            inflater.inflate(R.menu.menu_signout, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_signout) {
            logout(this);
        } else if (id == R.id.action_recharge_status) {
            showRechargeStatus(this);
        }

        // Returns true for every item, including ids neither branch handles.
        return true;
    }

    /**
     * Shows the progress dialog, then queues one POST. The success branches, the error listener
     * and onPause all close the dialog again.
     */
    private void  loadFancyNumbers() {

        try
        {
            BasePage.showProgressDialog(FancyNumber.this);

            mobileNumber = mobileInput.getText().toString().trim();
            // RequestBuilder builds the payload from the number and operator code.
            // buildSoapRequest wraps it under the method name "FancyNumberList", and getBody sends
            // the result unchanged.
            final String requester = RequestBuilder.getFancyNumberListRequest(mobileNumber, selectedOperator);
            final String request = buildSoapRequest(requester, "FancyNumberList");
            String tag_string_req = "FancyNumber_Req";
            Request<String> strReq = new StringRequest(Request.Method.POST,
                    serviceUrl,new  Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d("FancyNumber", response);
                    try {
                        // Keeps the text from the first '{' to the last '}' inclusive, dropping
                        // any envelope around the JSON. For example, "<r>{"MRRESP":{…}}</r>"
                        // becomes "{"MRRESP":{…}}". With no '{' at all, substring(-1, 0) throws,
                        // and the catch below shows the generic error.
                        String newresponse = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                        JSONObject jObj = new JSONObject(newresponse);
                        Log.d("jsonObject", "" + jObj);
                        JSONObject jObj1 = jObj.getJSONObject("MRRESP");

                        // The status code is stored globally in SessionData. "0" means success;
                        // "1" and any other value both show STMSG as an error.
                        SessionData.setStcode(jObj1.getString("STCODE"));
                        // STMSG may be an array of results, a single result object, or another
                        // value such as a message string, so its type is checked before it is
                        // read.
                        Object check_msgtag = jObj1.get("STMSG");

                        if (SessionData.getStcode().equals("0")) {
                            ArrayList<FancyNumberBean> fncybean = new ArrayList<>();

                            // An array gives one bean per element and an object gives one bean.
                            // Any other type leaves the list empty, so the adapter shows no rows.
                            // A missing key throws JSONException, which lands in the catch.
                            if (check_msgtag instanceof JSONArray) {
                                JSONArray jarrLastRech = jObj1.getJSONArray("STMSG");

                                for (int intLoop = 0; intLoop < jarrLastRech.length(); intLoop++) {
                                    JSONObject subObj = jarrLastRech.getJSONObject(intLoop);

                                    FancyNumberBean fncyBean = new FancyNumberBean();

                                    fncyBean.setAno(subObj.getString("ANO"));
                                    fncyBean.setAmount(subObj.getString("AMT"));
                                    fncyBean.setMobile(subObj.getString("MOBILE"));
                                    fncyBean.setMnp(subObj.getString("MNP"));
                                    fncyBean.setOperatorName(subObj.getString("OPRNAME"));
                                    fncybean.add(fncyBean);
                                }
                            } else if (check_msgtag instanceof JSONObject) {
                                JSONObject subObj = jObj1.getJSONObject("STMSG");
                                FancyNumberBean fncyBean = new FancyNumberBean();

                                fncyBean.setAno(subObj.getString("ANO"));
                                fncyBean.setAmount(subObj.getString("AMT"));
                                fncyBean.setMobile(subObj.getString("MOBILE"));
                                fncyBean.setMnp(subObj.getString("MNP"));
                                fncyBean.setOperatorName(subObj.getString("OPRNAME"));
                                fncybean.add(fncyBean);
                            }
                            // Clearing and then refilling the shared static list keeps
                            // FancyNumberReport in step with the latest successful search only.
                            // Failed searches leave it as it was.
                            FancyNumberBean.getReportList().clear();
                            FancyNumberBean.getReportList().addAll(fncybean);
                            FancyNumberAdapter fadapter = new FancyNumberAdapter(FancyNumber.this,
                                    R.layout.fancy_custom_row, fncybean);
                            lastRechargeList.setAdapter(fadapter);
                            BasePage.closeProgressDialog();


                        } else if (SessionData.getStcode().equals("1")) {
                            BasePage.closeProgressDialog();
                            // check_msgtag is concatenated through its toString, so an array or
                            // object STMSG appears as its JSON text.
                            BasePage.showMessage(FancyNumber.this, "FancyNumber  " + check_msgtag, R.drawable.error);

                        } else {

                            BasePage.closeProgressDialog();
                            BasePage.showMessage(FancyNumber.this, "FancyNumber  " + check_msgtag, R.drawable.error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        BasePage.closeProgressDialog();
                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.error_occured) + " " + getResources().getString(R.string.tryAgain), R.drawable.error);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d( "FancyNumber", "Error: " + error.getMessage());
                    Crashlytics.logException(error);
                    // The dialog is closed before the error type is checked, so every branch
                    // leaves it closed.
                    BasePage.closeProgressDialog();

                    if (error instanceof TimeoutError) {
                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.timeout) + " " + getResources().getString(R.string.tryAgain), R.drawable.error);

                    } else if (error instanceof NoConnectionError) {

                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.checkinternet), R.drawable.error);

                    } else if (error instanceof AuthFailureError) {

                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.networkAuth) + " " + getResources().getString(R.string.tryAgain), R.drawable.error);
                    } else if (error instanceof ServerError) {

                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.serverError) + " " + getResources().getString(R.string.tryAgain), R.drawable.error);
                    } else if (error instanceof NetworkError) {

                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.networkError) + " " + getResources().getString(R.string.tryAgain), R.drawable.error);
                    } else {

                        BasePage.showMessage(FancyNumber.this, "FancyNumber  " + getResources().getString(R.string.error_occured) + " " + getResources().getString(R.string.tryAgain), R.drawable.error);
                    }
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Encodes with the platform default charset, which is UTF-8 on Android.
                    return request.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }

            };

            int socketTimeout = BasePage.requestTimeout;
            // Allows one retry. DefaultRetryPolicy grows the timeout by timeout × multiplier on
            // each retry, so with 1.0 a 20000 ms timeout gives a first attempt of 20000 ms and a
            // retry of 40000 ms.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0F);

            strReq.setRetryPolicy(policy);

            // Cancels an earlier request with this tag that is still pending, so its response is
            // not delivered after this one's and the latest submit wins.
            AppController.getInstance().getRequestQueue().cancelAll(tag_string_req);
// Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
        }
        catch(Exception ex)
        {
            // Exceptions thrown while building or queueing the request are only logged here.
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open progress dialog so it is not left showing when the screen goes to the
        // background mid-request.
        BasePage.closeProgressDialog();
    }

    @Override
    public void reload() {
        // The Reloadable callback reruns the query with whatever number and operator are current
        // at that moment.
        loadFancyNumbers();
    }
}
