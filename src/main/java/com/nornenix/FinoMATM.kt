/*
 * Runs a cash withdrawal or balance enquiry through the finosdk MainTransactionActivity screen. A
 * confirmed choice goes out as an FNMT WAREQ request. A zero STCODE reply supplies the ids, keys
 * and callback URL, which are stored and used to build encrypted request and header data for the
 * SDK screen. The SDK result returns in onActivityResult, which sends an FNMTU update with the
 * result text, the plain request JSON and the result code, then shows the reply. Each step reads
 * fields the previous one set, so onClick, handleRegistrationResponse, launchTransactionActivity
 * and onActivityResult must run in that order on one instance.
 */
package com.nornenix

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import com.finopaytech.finosdk.activity.MainTransactionActivity
import com.finopaytech.finosdk.encryption.AES_BC
import com.finopaytech.finosdk.helpers.Utils
import com.nornenix.BeansLib.ThemeSettings
import com.nornenix.interface_.ResponseCallback

import org.json.JSONException
import org.json.JSONObject

class FinoMATM : MainActivity(), View.OnClickListener {
    /**
     * Set to "171" for cash withdrawal or "172" for balance enquiry, both by the radio listener
     * and again in onClick, and sent as SERVICEID.
     */
    private var serviceId = ""
    /**
     * Placed as is in TRNTYPE and in the confirm text; the radio listener replaces it on each
     * change.
     */
    private var transactionType = "Cash Withdrawal"
    /**
     * This and the six lateinit fields below are assigned only in handleRegistrationResponse on
     * STCODE 0; reading any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var clientId: String
    private lateinit var authKey: String
    private lateinit var merchantId: String
    private lateinit var headerEncryptionKey: String
    private lateinit var responseEncryptionKey: String
    private lateinit var callbackUrl: String
    private lateinit var clientRefId: String
    private lateinit var transactionTypeGroup: RadioGroup
    private lateinit var cashWithdrawalButton: RadioButton
    private lateinit var balanceEnquiryButton: RadioButton
    private lateinit var proceedButton: Button
    /**
     * Holds the last encrypted request data; buildRequestData returns it, so a failed build
     * returns the previous value, or "" before any success.
     */
    private var encryptedRequestData = ""
    /**
     * Plain JSON of the last request data, echoed as REQPARA in every FNMTU update.
     */
    private var requestParams = ""
    private lateinit var amountField: EditText
    /**
     * One builder is reused for the confirm and result dialogs, so settings persist between uses;
     * each use sets title, icon, message, both buttons and cancelable before show().
     */
    private lateinit var dialogBuilder: AlertDialog.Builder
    /**
     * Amount text as read on the last Proceed click; lateinit, so FNMTU updates need a prior
     * click.
     */
    private lateinit var amount2: String
    // CM field of the requests; never set on this screen
    private var remarks: String? = null

    /**
     * Escapes &, < and > so a value can sit inside the WAREQ XML body. & is replaced first so the
     * & of the entities added later is not escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c". A
     * null value becomes the text "null".
     */
    private fun xmlText(value: String?): String =
        value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Must run before onCreate attaches listeners, because these lateinit views are read there.
     */
    private fun bindViews() {
        transactionTypeGroup = findViewById<View>(R.id.rg_trans_type) as RadioGroup
        cashWithdrawalButton = findViewById<View>(R.id.rb_cw) as RadioButton
        balanceEnquiryButton = findViewById<View>(R.id.rb_be) as RadioButton
        proceedButton = findViewById<View>(R.id.npbtn_proceed) as Button
        amountField = findViewById<View>(R.id.npet_amount) as EditText
    }

    /**
     * Sends the user to NPHomePage with backpage=home and a slide animation; super is not called,
     * so the default back handling does not run.
     */
    override fun onBackPressed() {
        val i = Intent(this@FinoMATM, NPHomePage::class.java)
        i.putExtra("backpage", "home")
        startActivity(i)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with request code 1, the code launchTransactionActivity uses, is handled;
        // any other result sends no update and shows nothing.
        var decryptData: String?
        if (resultCode == RESULT_OK && requestCode == 1 /*FINO SDK's request code */) {
            // Extras are tested in order ClientResponse, ErrorDtls, DeviceConnectionDtls, so an
            // intent holding several is handled by the first match only.
            if (data != null) {
                // to get ClientResponse from Transaction Screen.
                if (data.hasExtra("ClientResponse")) {
                    decryptData = data.getStringExtra("ClientResponse")
                    // Decrypts with the REKEY value stored by handleRegistrationResponse.
                    decryptData = AES_BC.getInstance()
                        .decryptDecode(Utils.replaceNewLine(decryptData), responseEncryptionKey)
                    try {
                        val responseObject = JSONObject(decryptData)
                        // Adds the raw decrypted text to its own parsed object, e.g. {"a":1}
                        // becomes {"a":1,"ClientResponse":"{\"a\":1}"}, so RESPARA carries both
                        // the fields and the original string.
                        responseObject.put("ClientResponse", decryptData)
                        val innerData = responseObject.toString()
                        // RC receives resultCode, which this branch has already limited to
                        // RESULT_OK (-1).
                        sendRequest(
                            "<WAREQ><REQTYPE>FNMTU</REQTYPE><AMT>" + xmlText(amount2) + "</AMT><TRNTYPE>" + transactionType + "</TRNTYPE><CM>" + remarks + "</CM><RESPARA>" + xmlText(innerData) + "</RESPARA><REQPARA>" + xmlText(requestParams) + "</REQPARA><RC>"+ resultCode + "</RC><REFNO>" + xmlText(clientRefId) + "</REFNO></WAREQ>",
                            "FNMATM_TransactionUpdate", "Otherservice.asmx", this@FinoMATM,
                            object : ResponseCallback {
                                override fun onResponse(responseObject: JSONObject) {
                                    super.onResponse(responseObject)
                                    handleTransactionResponse(
                                        resultCode,
                                        innerData,
                                        responseObject
                                    )
                                }
                            })
                    } catch (e: JSONException) {
                        // If the decrypted text is not valid JSON, no update is sent and no dialog
                        // appears.
                        e.printStackTrace()
                    }
                } else if (data.hasExtra("ErrorDtls")) {
                    val error = data.getStringExtra("ErrorDtls")
                    // An empty ErrorDtls string skips the update entirely.
                    if (!error!!.equals("", ignoreCase = true)) {
                        try {
                            // Splits on a literal '|'; element 0 is the text before the first '|',
                            // or the whole string when none exists, e.g. "abc|def" gives status
                            // "abc" and "def" is dropped.
                            val errorArr = error.split("\\|".toRegex()).toTypedArray()
                            if (errorArr.isNotEmpty()) {
                                val status = errorArr[0]
                                val responseObject = JSONObject()
                                responseObject.put("ErrorDtls", status)
                                val innerData = responseObject.toString()
                                sendRequest(
                                    "<WAREQ><REQTYPE>FNMTU</REQTYPE><AMT>" + xmlText(amount2) + "</AMT><TRNTYPE>" + transactionType + "</TRNTYPE><CM>" + remarks + "</CM><RESPARA>" + xmlText(innerData) + "</RESPARA><REQPARA>" + xmlText(requestParams) + "</REQPARA><RC>" + resultCode + "</RC><REFNO>" + xmlText(clientRefId) + "</REFNO></WAREQ>",
                                    "FNMATM_TransactionUpdate", "Otherservice.asmx", this@FinoMATM,
                                    object : ResponseCallback {
                                        override fun onResponse(responseObject: JSONObject) {
                                            super.onResponse(responseObject)
                                            // This path and both "Empty Data" paths pass -2 to
                                            // handleTransactionResponse, while the RC element
                                            // still carries resultCode.
                                            handleTransactionResponse(
                                                -2,
                                                innerData,
                                                responseObject
                                            )
                                        }
                                    })
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                } else if (data.hasExtra("DeviceConnectionDtls")) {
                    val deviceConnectionDtls = data.getStringExtra("DeviceConnectionDtls")
                    if (!deviceConnectionDtls.equals("", ignoreCase = true)) {
                        try {
                            val deviceArrResult =
                                deviceConnectionDtls?.split("\\|".toRegex())?.toTypedArray()
                            // Needs at least two '|' fields, e.g. "a|b|c" shows status a and
                            // details b; a single field shows nothing.
                            if (deviceArrResult!!.size > 1) {
                                val status = deviceArrResult[0]
                                val deviceDetails = deviceArrResult[1]
                                // Device details are only shown locally; no FNMTU update is sent
                                // for this extra.
                                Utils.showOneBtnDialog(
                                    this@FinoMATM,
                                    getString(R.string.STR_INFO),
                                    "Status : $status" + "\nDetails : " + deviceDetails,
                                    false
                                )
                            }
                        } catch (e: ArrayIndexOutOfBoundsException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Data without any of the three known extras is reported as an ErrorDtls of
                    // "Empty Data".
                    try {
                        val errorMessage = "Empty Data"
                        val responseObject = JSONObject().put("ErrorDtls", errorMessage).toString()
                        sendRequest(
                            "<WAREQ><REQTYPE>FNMTU</REQTYPE><AMT>" + xmlText(amount2) + "</AMT><TRNTYPE>" + transactionType + "</TRNTYPE><CM>" + remarks + "</CM><RESPARA>" + xmlText(responseObject) + "</RESPARA><REQPARA>" + xmlText(requestParams) + "</REQPARA><RC>" + resultCode + "</RC><REFNO>" + xmlText(clientRefId) + "</REFNO></WAREQ>",
                            "FNMATM_TransactionUpdate", "Otherservice.asmx", this@FinoMATM,
                            object : ResponseCallback {
                                override fun onResponse(response: JSONObject) {
                                    super.onResponse(response)
                                    handleTransactionResponse(
                                        -2,
                                        responseObject,
                                        response
                                    )
                                }
                            })
                    } catch (exe1: ArrayIndexOutOfBoundsException) {
                        exe1.printStackTrace()
                    } catch (exp1: JSONException) {
                        exp1.printStackTrace()
                    }
                }
            } else {
                // A null result intent is reported the same way as one without known extras.
                try {
                    val errorMessage = "Empty Data"
                    val responseObject = JSONObject().put("ErrorDtls", errorMessage).toString()
                    sendRequest(
                        "<WAREQ><REQTYPE>FNMTU</REQTYPE><AMT>" + xmlText(amount2) + "</AMT><TRNTYPE>" + transactionType + "</TRNTYPE><CM>" + remarks + "</CM><RESPARA>" + xmlText(responseObject) + "</RESPARA><REQPARA>" + xmlText(requestParams) + "</REQPARA><RC>" + resultCode + "</RC><REFNO>" + xmlText(clientRefId) + "</REFNO></WAREQ>",
                        "FNMATM_TransactionUpdate", "Otherservice.asmx", this@FinoMATM,
                        object : ResponseCallback {
                            override fun onResponse(response: JSONObject) {
                                super.onResponse(response)
                                handleTransactionResponse(
                                    -2,
                                    responseObject,
                                    response
                                )
                            }
                        })
                } catch (exe1: ArrayIndexOutOfBoundsException) {
                    exe1.printStackTrace()
                } catch (exp1: JSONException) {
                    exp1.printStackTrace()
                }
            }
        }
    }

    /**
     * Sets up the layout, colours the action bar, binds views and wires the radio group and
     * Proceed button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fino_matm)
        val colorCode: String? = ThemeSettings.getThemeColor()
        // ThemeSettings.getThemeColor() must return a string Color.parseColor accepts, such as
        // "#RRGGBB", or this throws before the screen is set up.
        val colorDrawable = ColorDrawable(Color.parseColor(colorCode))
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        dialogBuilder = AlertDialog.Builder(this)
        bindViews()
        // Cash withdrawal clears and enables the amount field; balance enquiry fixes it at "0" and
        // disables it, so amount2 reads "0" for enquiries.
        transactionTypeGroup.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
            if (checkedId == R.id.rb_cw) {
                amountField.isClickable = true
                amountField.hint = "Amount"
                transactionType = "Cash Withdrawal"
                amountField.setText("")
                amountField.isEnabled = true
                serviceId = "171"
            } else if (checkedId == R.id.rb_be) {
                transactionType = "Balance Enquiry"
                amountField.setText("0")
                amountField.isClickable = false
                amountField.isEnabled = false
                serviceId = "172"
            }
        }
        proceedButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {

        // Read before validation, so amount2 changes even when the click is rejected.
        amount2 = amountField.text.toString()

        if (!cashWithdrawalButton.isChecked && !balanceEnquiryButton.isChecked) {
            showAlert(this@FinoMATM, "Please select Transaction Type!", R.drawable.nperror)
            return
        }
        if (cashWithdrawalButton.isChecked) {
            // Only the exact texts "" and "0" are rejected; "00" or "0.0" pass this check.
            if (amountField.text.toString() == "" || amountField.text.toString() == "0") {
                showAlert(this@FinoMATM, resources.getString(R.string.nppls_amt), R.drawable.nperror)
                return
            }
        }
        // The listener fires only on a change, so serviceId is set again here in case a button was
        // already checked without one.
        if (cashWithdrawalButton.isChecked) serviceId =
            "171" else if (balanceEnquiryButton.isChecked) serviceId = "172"
        var alertMsg = "Are you sure you want to $transactionType ? \n"
        if (cashWithdrawalButton.isChecked) {
            alertMsg = "${alertMsg}Amount : $amount2"
        }
        dialogBuilder.setTitle(R.string.app_name)
        dialogBuilder.setIcon(R.drawable.ic_dialog_info)
        dialogBuilder.setMessage(alertMsg)
        // Only CONFIRM sends the FNMT request; its reply goes to handleRegistrationResponse.
        dialogBuilder.setPositiveButton("CONFIRM") { _: DialogInterface?, _: Int ->
            sendRequest(
                "<WAREQ><REQTYPE>FNMT</REQTYPE><AMT>" + xmlText(amount2) + "</AMT><TRNTYPE>" + transactionType + "</TRNTYPE><CM>" + remarks + "</CM></WAREQ>",
                "FNMATM_Transaction", "Otherservice.asmx", this@FinoMATM, object :
                    ResponseCallback {
                    override fun onResponse(responseObject: JSONObject) {
                        super.onResponse(responseObject)
                        handleRegistrationResponse(responseObject)
                    }
                })
        }
        // The dialog is not cancelable, so one of these two buttons must close it.
        dialogBuilder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        dialogBuilder.setCancelable(false)
        dialogBuilder.show()
    }

    /**
     * Expects MRRESP.STCODE; on 0 it reads STMSG as an object of credentials, otherwise as text to
     * show as an error.
     */
    private fun handleRegistrationResponse(responseObject: JSONObject?) {
        try {
            // Any missing key, wrong type or null reply lands in the catch below and shows the
            // generic error alert.
            val response = responseObject!!.getJSONObject("MRRESP")
            if (response.getInt("STCODE") == 0) {
                val msgArray = response.getJSONObject("STMSG")
                clientId = msgArray.getString("CLID")
                authKey = msgArray.getString("AKEY")
                merchantId = msgArray.getString("MID")
                clientRefId = msgArray.getString("CRID")
                headerEncryptionKey = msgArray.getString("HEKEY")
                responseEncryptionKey = msgArray.getString("REKEY")
                callbackUrl = msgArray.getString("CBURL")
                // Runs only after all seven fields are assigned, because buildRequestData and
                // buildHeaderData read them.
                launchTransactionActivity()
            } else {
                showAlert(this@FinoMATM, response.getString("STMSG"), R.drawable.nperror)
                hideProgress()
            }
            hideProgress()
        } catch (exp: Exception) {
            hideProgress()
            exp.printStackTrace()
            showAlert(this@FinoMATM, resources.getString(R.string.nperror_occured), R.drawable.nperror)
        }
    }

    private fun launchTransactionActivity() {
        val intent = Intent(this@FinoMATM, MainTransactionActivity::class.java)
        // buildRequestData runs first and also sets requestParams, which onActivityResult later
        // sends as REQPARA.
        intent.putExtra("RequestData", buildRequestData())
        intent.putExtra("HeaderData", buildHeaderData())
        intent.putExtra("ReturnTime", 5)
        // Request code 1 must match the check in onActivityResult, or the result is ignored.
        startActivityForResult(intent, 1)
    }

    /**
     * Collects merchant, return URL, service, version, amount and reference id into JSON, keeps
     * the plain text, and returns the encrypted form.
     */
    fun buildRequestData(): String? {
        val otpRequestObject = JSONObject()
        try {
            otpRequestObject.put("MerchantId", merchantId)
            otpRequestObject.put("RETURNURL", callbackUrl)
            otpRequestObject.put("SERVICEID", serviceId)
            otpRequestObject.put("Version", "1000")
            otpRequestObject.put("Amount", amount2)
            otpRequestObject.put("ClientRefID", clientRefId)
            Log.i("RequestData:", otpRequestObject.toString())
            requestParams = otpRequestObject.toString()
            // Encrypted with the REKEY value; Utils.replaceNewLine is applied to the encoded
            // output, as it is to ClientResponse before decryption.
            encryptedRequestData = Utils.replaceNewLine(
                AES_BC.getInstance().encryptEncode(
                    otpRequestObject.toString(),
                    responseEncryptionKey
                )
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
       // Returns the field, not a local, so a failed build yields the previous encrypted data.
       return encryptedRequestData
    }

    /**
     * Encrypts AuthKey and ClientId with the HEKEY value; a JSONException leaves the result as "".
     */
    private fun buildHeaderData(): String {
        val otpRequestObject = JSONObject()
        var headerData = ""
        try {
            otpRequestObject.put("AuthKey", authKey)
            otpRequestObject.put("ClientId", clientId)
            headerData = Utils.replaceNewLine(
                AES_BC.getInstance().encryptEncode(
                    otpRequestObject.toString(),
                    headerEncryptionKey
                )
            )
        } catch (exp: JSONException) {
            exp.printStackTrace()
        }
        return headerData
    }

    /**
     * STMSG arrives either as a detail object or as plain text. When it is a JSONObject, the
     * details dialog appears only on STCODE 0, and a non-zero code shows nothing beyond hiding
     * progress. Plain text is shown as success or error by STCODE.
     */
    private fun handleTransactionResponse(errorCode : Int, data: String, responseObject: JSONObject?) {
        try {
            // A null reply or missing MRRESP throws into the catch, which shows the generic error
            // alert.
            val response = responseObject!!.getJSONObject("MRRESP")
            val status = response.getInt("STCODE")
            val msgObject = response.get("STMSG")
            if (msgObject is JSONObject)
            {
                if (status == 0) {
                    val balanceResponseObject = response.getJSONObject("STMSG")
                    val custNo = balanceResponseObject.getString("RCN").toString()
                    val rrn = balanceResponseObject.getString("RRN").toString()
                    val amount = balanceResponseObject.getString("RAB").toString()
                    val date = balanceResponseObject.getString("TRDATE").toString()
                    // Every one of RCN, RRN, RAB, TRDATE, TRID and MSG must be present, or
                    // getString throws and the generic error alert replaces this dialog.
                    val msg = "Transaction Id: " + balanceResponseObject.getString("TRID") + "\n" +
                            "Transaction Date : " + date + "\n" +
                            "Available Amount : " + amount + "\n" +
                            "RRN No. : " + rrn + "\n" +
                            "Card No. : " + custNo + "\n" +
                            "Transaction Msg : " + balanceResponseObject.getString("MSG")
                    dialogBuilder.setTitle(R.string.app_name)
                    dialogBuilder.setIcon(R.drawable.success)
                    dialogBuilder.setMessage(msg)
                    // Both buttons only dismiss this dialog; neither triggers a further request.
                    dialogBuilder.setPositiveButton("CONFIRM") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    dialogBuilder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    dialogBuilder.setCancelable(false)
                    dialogBuilder.show()
                }
            }
            else
            {
                val msg = response.getString("STMSG")
                if (status == 0) {
                    showAlert(this@FinoMATM, msg, R.drawable.success)
                } else {
                   showAlert(this@FinoMATM, msg, R.drawable.nperror)
                }
                hideProgress()
            }
            // Runs on both the object and the text branch, so progress is hidden even when a
            // non-zero code with an object STMSG shows no dialog.
            hideProgress()

        } catch (exp: Exception) {
            hideProgress()
            exp.printStackTrace()
            showAlert(this@FinoMATM, resources.getString(R.string.nperror_occured), R.drawable.nperror)
        }
    }


}
