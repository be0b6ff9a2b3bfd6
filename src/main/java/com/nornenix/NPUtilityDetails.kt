/*
 * Builds a bill-payment form at runtime from a field list the service returns for one service id,
 * then verifies and pays the bill through further service requests. onCreate reads the intent
 * extras and calls fetchFieldList, and handleFieldList turns each field definition into a tagged
 * EditText or Spinner under detail_container; each spinner loads its own options through
 * addSpinnerField and handleMasterList. The verify button sends the collectVerifyData string, and
 * handleBillResponse then shows either a plain details dialog or showBillDetailsDialog with amount
 * options. The pay paths build dataString with validateAndCollectFields and, when amounts were
 * ticked, call saveOptionAmount before submitBillPayment. fieldDefinitions, dataString,
 * ccfFieldTag and the optionList/spinnerAdapter pair are shared across these steps, and
 * handleFieldList must fill fieldDefinitions before any collecting method runs.
 */
package com.nornenix

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.nornenix.BeansLib.AmountOption
import com.nornenix.BeansLib.AppInfo
import com.nornenix.BeansLib.FieldDefinition
import com.nornenix.adpter.AmountOptionAdapter
import com.nornenix.adpter.AmountSelectionListener
import com.nornenix.interface_.ResponseCallback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity that hosts the generated form and the bill dialog. It implements
 * AmountSelectionListener so that onAmountsSelected can recompute totals, and it passes itself to
 * each AmountOptionAdapter it creates.
 */
class NPUtilityDetails : MainActivity(), AmountSelectionListener {
    /**
     * Filled by handleFieldList in the same order as the views it creates. The collecting methods
     * walk this list and find each view by tag. If they run before the list exists, the lateinit
     * access throws, and their catch blocks show an alert.
     */
    private lateinit var fieldDefinitions: ArrayList<FieldDefinition>
    /**
     * Holds "fieldId|value" pairs joined by "$", for example "7|X$9|55". validateAndCollectFields,
     * collectVerifyData and resetFields overwrite it, and the verify and payment requests embed it
     * in DATA.
     */
    var dataString: String? = null
        private set
    /**
     * Holds "FIELD" plus the id of the field whose ISAF is 1, which is the same tag
     * addEditTextField gives that EditText. handleBillResponse and buildConfirmationText write the
     * bill amount into that view.
     */
    private var ccfFieldTag = ""
    /**
     * Rebuilt by buildConfirmationText on every tap of the dialog's pay button, just before the
     * confirmation dialog is created.
     */
    private var confirmationText = ""
    /**
     * The BAMT of the current bill. onAmountsSelected restores the total to this value before
     * applying a new selection, so clearing every tick brings the original amount back.
     */
    private var totalAmountText = ""
    /**
     * Replaced by onAmountsSelected. When it is non-empty at confirmation, its entries are joined
     * with commas and saved before the payment is sent.
     */
    var selectedAmounts = ArrayList<String>()
        private set
    private var pageName = ""
    private var serviceName: String? = ""
    var serviceId: String? = ""
        private set
    /**
     * The list for the spinner that is being built or filled. addSpinnerField replaces it for each
     * spinner, and the response callback puts back that spinner's own list before handleMasterList
     * runs.
     */
    private var optionList: OptionList? = null

    /**
     * The three views are bound from the dialog in showBillDetailsDialog. onAmountsSelected and
     * the text watcher use them, so they work only after a bill dialog has been shown.
     */
    lateinit var totalAmountEdit: EditText
    lateinit var amountAfterCcfView: TextView
    lateinit var ccfAmountEdit: EditText

    private lateinit var amountOptions: ArrayList<AmountOption>

    /**
     * Paired with optionList. handleMasterList adds that list's items to this adapter, so both
     * must belong to the same spinner when a response arrives.
     */
    private var spinnerAdapter: SpinnerAdapter? = null
    lateinit var dialog: Dialog

    init {
        // Created for its side effects only; the instance is not kept.
        DatabaseHelper(this, "NP" + AppInfo.getAppName(), null, AppInfo.getDbVersion())
    }

    /**
     * Thin wrapper over an ArrayList. addItem inserts at the index and shifts later items right.
     * An index larger than the current size makes ArrayList throw IndexOutOfBoundsException, which
     * is why handleMasterList inserts the placeholder at 0 before the entries at 1 and up.
     */
    class OptionList {
        val items = ArrayList<SpinnerItem>()
        fun addItem(index: Int, item: SpinnerItem) = items.add(index, item)
        fun getItem(index: Int): SpinnerItem = items[index]
    }

    /**
     * label is the text shown in the row. value is what goes into dataString and the confirmation
     * text. The "--- Select ---" placeholder carries an empty value.
     */
    class SpinnerItem {
        var label: String? = null
        var value: String? = null
    }

    /**
     * Only layoutRes reaches the ArrayAdapter constructor, so the adapter's own list, which
     * decides the row count and what selectedItem returns, is filled later by addAll in
     * handleMasterList. The rows read their labels from items by position, and after addAll both
     * lists hold the same SpinnerItems in the same order.
     */
    class SpinnerAdapter(
        context: Context,
        private val layoutRes: Int,
        private val items: ArrayList<SpinnerItem>
    ) : ArrayAdapter<SpinnerItem>(context, layoutRes) {

        inner class ViewHolder { lateinit var descView: TextView }

        /**
         * The dropdown rows and the closed spinner use the same row layout and label.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
            getItemView(position, convertView, parent)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            getItemView(position, convertView, parent)

        /**
         * Inflates a fresh row from layoutRes on every call without reusing convertView, then puts
         * the label at that position into the row's desc TextView.
         */
        fun getItemView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val row = inflater.inflate(layoutRes, parent, false)
            val viewHolder = ViewHolder()
            viewHolder.descView = row.findViewById(R.id.desc)
            viewHolder.descView.text = items[position].label
            return row
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result. For example, 35dp at
     * density 2.0 gives 70 px.
     */
    private fun dpToPx(dp: Float, context: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics
    ).toInt()

    /**
     * A height of 0 gives a full-width row that wraps its content, and this class calls it only
     * with 0. Any other value is passed on as the LayoutParams height in pixels.
     */
    private fun createLayoutParams(height: Int): LinearLayout.LayoutParams =
        when (height) {
            0 -> LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            else -> {
                dpToPx(height.toFloat(), this)
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }
        }

    /**
     * Shows the bill in a new dialog. The amount options are read again from rootMessage's AMTOPT,
     * and amountField only decides whether they are read as an array or a single object. A missing
     * key throws JSONException, which is caught below. The dialog is still shown in that case,
     * with whatever had been filled before the failing key.
     */
    private fun showBillDetailsDialog(billResponse: JSONObject, amountField: Any, reqId: String, rootMessage: JSONObject) {
        // A new dialog is built on every call and the lateinit views are rebound to it, so the
        // watcher, onAmountsSelected and buildConfirmationText always work on the latest bill.
        dialog = Dialog(this, R.style.NPDialogSlideAnim)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.np_billavnue_layout)
        dialog.setCancelable(true)

        val tvbn = dialog.findViewById<TextView>(R.id.billername)
        val tvcn = dialog.findViewById<TextView>(R.id.customername)
        val tvbd = dialog.findViewById<TextView>(R.id.billdate)
        val tvbp = dialog.findViewById<TextView>(R.id.billperiod)
        val tvbno = dialog.findViewById<TextView>(R.id.billnumber)
        val tvdd = dialog.findViewById<TextView>(R.id.duedate)
        totalAmountEdit = dialog.findViewById(R.id.tvtotalamount)
        val rv = dialog.findViewById<RecyclerView>(R.id.rvchekbox)
        amountAfterCcfView = dialog.findViewById(R.id.tvamountafterccf)
        ccfAmountEdit = dialog.findViewById(R.id.etamountccf)
        val payBtn = dialog.findViewById<Button>(R.id.button4)

        try {
            tvbn.text = billResponse.getString("Biller-Name")
            tvcn.text = billResponse.getString("Customer-Name")
            tvbd.text = billResponse.getString("Bill-Date")
            tvbp.text = billResponse.getString("Bill-Period")
            tvbno.text = billResponse.getString("Bill-Number")
            tvdd.text = billResponse.getString("DueDate")
            // The amount goes into the editable total and into totalAmountText. The latter is the
            // base that onAmountsSelected restores.
            totalAmountEdit.setText(billResponse.getString("BAMT"))
            totalAmountText = billResponse.getString("BAMT")
            // Reset for each bill so that options from an earlier dialog are not carried over.
            amountOptions = ArrayList()

            if (rootMessage.has("AMTOPT")) {
                // handleBillResponse takes amountField from the same AMTOPT value, so its type
                // matches what rootMessage holds.
                when (amountField) {

                    is JSONArray ->{
                        JSONArray()
                        val jsonArray = rootMessage.getJSONArray("AMTOPT")
                        // An empty options array leaves the RecyclerView without an adapter, so no
                        // rows appear.
                        if (jsonArray.length() > 0) {
                            for (i in 0 until jsonArray.length()) {
                                val jo: JSONObject = jsonArray.getJSONObject(i)
                                // Each entry becomes one option, with AMTNM as its name and AMTVAL
                                // as its amount.
                                val op = AmountOption()
                                op.amountName = jo.getString("AMTNM")
                                op.amountValue = jo.getString("AMTVAL")
                                amountOptions.add(op)
                            }
                            val adpt = AmountOptionAdapter(this, amountOptions, R.layout.npbillavenue_row)
                            rv.layoutManager = LinearLayoutManager(this)
                            rv.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
                            rv.adapter = adpt
                        }
                    }
                    is JSONObject ->{
                        JSONObject()
                        val jsonObject = rootMessage.getJSONObject("AMTOPT")
                        val op = AmountOption()
                        op.amountName = jsonObject.getString("AMTNM")
                        op.amountValue = jsonObject.getString("AMTVAL")
                        amountOptions.add(op)
                        val adpt = AmountOptionAdapter(this, amountOptions, R.layout.npbillavenue_row)
                        rv.layoutManager = LinearLayoutManager(this)
                        rv.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
                        rv.adapter = adpt
                    }
                }
            }

            // Keeps the after-ccf amount equal to the ccf amount plus the total. Text that does
            // not parse counts as 0.0. For example, a ccf of "10" with a total of "250.5" shows
            // "260.5", and an empty ccf shows "250.5".
            ccfAmountEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (ccfAmountEdit.text.toString().isNotEmpty()) {
                        amountAfterCcfView.text = ((ccfAmountEdit.text.toString().toDoubleOrNull() ?: 0.0) +
                                (totalAmountEdit.text.toString().toDoubleOrNull() ?: 0.0)).toString()
                    } else {
                        amountAfterCcfView.text = (0 + (totalAmountEdit.text.toString().toDoubleOrNull() ?: 0.0)).toString()
                    }
                }
            })

            // Sets the starting value before any typing. For example, a BAMT of "250" is shown as
            // "250.0".
            amountAfterCcfView.text = totalAmountEdit.text.toString().toDouble().toString()

            payBtn.setOnClickListener {
                // This also copies the dialog total into the ISAF field, so
                // validateAndCollectFields later sends that amount.
                buildConfirmationText()
                // A new confirmation dialog is built on every tap, and it is passed
                // confirmationText, which was just rebuilt.
                val confirmDialog = com.awesomedialog.blennersilva.awesomedialoglibrary.c(this@NPUtilityDetails)
                confirmDialog.m(AppInfo.getAppName())
                confirmDialog.k(confirmationText)
                confirmDialog.h(R.color.dialogInfoBackgroundColor)
                confirmDialog.j(R.drawable.ic_dialog_info, R.color.white)
                confirmDialog.g(true)
                confirmDialog.u(getString(R.string.dialog_yes_button))
                confirmDialog.w(R.color.dialogInfoBackgroundColor)
                confirmDialog.v(R.color.white)
                confirmDialog.q(getString(R.string.dialog_no_button))
                confirmDialog.s(R.color.dialogInfoBackgroundColor)
                confirmDialog.r(R.color.white)
                confirmDialog.t(object : com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a {
                    // With ticked amounts, the amounts are joined and saved first, and
                    // submitBillPayment pays once the save succeeds. With no ticks, the payment
                    // request is sent directly.
                    override fun a() {
                        // Joins the amounts with commas and no trailing comma. For example,
                        // ["100", "50"] becomes "100,50".
                        if (selectedAmounts.isNotEmpty()) {
                            var amounts = ""
                            for (i in selectedAmounts.indices) {
                                amounts += if (i != selectedAmounts.size - 1) {
                                    selectedAmounts[i] + ","
                                } else {
                                    selectedAmounts[i]
                                }
                            }
                            // Validation runs before the save so that dataString is current when
                            // submitBillPayment sends it. A failed field stops the whole payment.
                            if (!validateAndCollectFields()) return
                            saveOptionAmount(amounts, reqId)
                        } else {
                            try {
                                if (!validateAndCollectFields()) return
                                // A successful validation with fields always leaves dataString
                                // non-empty, so this alert is reached only through an unexpected
                                // state.
                                if (dataString!!.isEmpty()) {
                                    showAlert(
                                        this@NPUtilityDetails,
                                        resources.getString(R.string.allfild),
                                        R.drawable.nperror
                                    )
                                } else {
                                    // The same payment request that the pay button sends. The trim
                                    // drops leading and trailing characters up to and including
                                    // the space.
                                    callService(
                                        "<REQTYPE>NPWAUBP</REQTYPE><SID>$serviceId</SID><DATA>${dataString!!.trim { it <= ' ' }}</DATA><LAT>${AppInfo.getLatitude()}</LAT><LONG>${AppInfo.getLongitude()}</LONG><GA>${AppInfo.getGaValue()}</GA>",
                                        "NPWA_UBBillPayment",
                                        "AppService.asmx",
                                        this@NPUtilityDetails,
                                        object : ResponseCallback {
                                            override fun onResponse(response: JSONObject) {
                                                super.onResponse(response)
                                                handlePaymentResponse(response)
                                            }
                                        }
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
                confirmDialog.p(object : com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a {
                    override fun a() {}
                })
                confirmDialog.n()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        dialog.show()
    }

    /**
     * On STCODE 0, STMSG may be an array or a single object. Either way the list becomes the "---
     * Select ---" placeholder at index 0 followed by the entries. For example, two entries give
     * [placeholder, A, B], and validateAndCollectFields treats position 0 as "nothing chosen". DF
     * gives the label and VF gives the value.
     */
    private fun handleMasterList(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                val responseObject = response.get("STMSG")
                var opList = ArrayList<SpinnerItem>()
                if (responseObject is JSONArray) {
                    val jsonArray: JSONArray = response.getJSONArray("STMSG")
                    var j = 0
                    // The do-while runs its body once before checking the length. With an empty
                    // array, getJSONObject(0) throws, and the catch shows the exception alert.
                    do {
                        if (j == 0) {
                            val op = SpinnerItem()
                            op.label = "--- Select ---"
                            op.value = ""
                            optionList!!.addItem(0, op)
                        }
                        val op = SpinnerItem()
                        val jObject: JSONObject = jsonArray.getJSONObject(j)
                        op.label = jObject.getString("DF")
                        op.value = jObject.getString("VF")
                        optionList?.addItem(j + 1, op)
                        j++
                    } while (j < jsonArray.length())
                } else if (responseObject is JSONObject) {
                    val jobject: JSONObject = response.getJSONObject("STMSG")
                    val op = SpinnerItem()
                    op.label = "--- Select ---"
                    op.value = ""
                    optionList?.addItem(0, op)
                    val item = SpinnerItem()
                    item.label = jobject.getString("DF")
                    item.value = jobject.getString("VF")
                    optionList?.addItem(1, item)
                }
                // Copies the built list into the adapter's own list, which sets the row count and
                // the items that selectedItem returns.
                spinnerAdapter?.addAll(optionList?.items)
                spinnerAdapter?.notifyDataSetChanged()
            } else {
                // On a non-zero STCODE, the backing list gets the placeholder and STMSG is shown
                // as an error.
                val op = SpinnerItem()
                op.label = "--- Select ---"
                op.value = ""
                optionList?.addItem(0, op)
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Exception Generate", R.drawable.nperror)
        }
    }

    /**
     * Needs STCODE 0 and an STMSG object. When BILLRESP and AMTOPT are both present, the bill
     * dialog with options opens. When only BILLRESP is present, its keys are listed. Otherwise
     * STMSG's own keys are listed. After a successful response the pay button is shown.
     */
    private fun handleBillResponse(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                val msgObj: JSONObject = response.getJSONObject("STMSG")
                if (msgObj.has("BILLRESP")) {
                    val data: JSONObject = msgObj.getJSONObject("BILLRESP")
                    if (msgObj.has("AMTOPT")) {
                        JSONArray()
                        // AMTOPT may be a single object or an array, and the value is passed to
                        // showBillDetailsDialog in whichever form it came.
                        val amtField = if (msgObj.get("AMTOPT") is JSONObject) {
                            msgObj.getJSONObject("AMTOPT")
                        } else {
                            msgObj.getJSONArray("AMTOPT")
                        }
                        showBillDetailsDialog(data, amtField, msgObj.getString("REQID"), msgObj)
                    } else {
                        val keys = data.keys()
                        val sb = StringBuilder()
                        // Builds one line per key, with hyphens turned into spaces. For example,
                        // "Due-Date" with value v becomes "Due Date : v".
                        while (keys.hasNext()) {
                            val key = keys.next() as String
                            val value = data.getString(key)
                            sb.append(key.replace("-", " ")).append(" : ").append(value).append("\n")
                        }
                        val parent = findViewById<ViewGroup>(R.id.detail_container)
                        // Puts the bill amount into the ISAF field so the later payment carries
                        // it.
                        parent.findViewWithTag<EditText>(ccfFieldTag).setText(data.getString("BAMT"))

                        val detailsDialog = com.awesomedialog.blennersilva.awesomedialoglibrary.c(this)
                        detailsDialog.m(AppInfo.getAppName())
                        detailsDialog.k(sb.toString())
                        detailsDialog.h(R.color.dialogInfoBackgroundColor)
                        detailsDialog.j(R.drawable.ic_dialog_info, R.color.white)
                        detailsDialog.g(true)
                        detailsDialog.u(getString(R.string.dialog_ok_button))
                        detailsDialog.t(OkListener())
                        detailsDialog.w(R.color.dialogInfoBackgroundColor)
                        detailsDialog.v(R.color.white)
                        detailsDialog.n()
                    }
                } else {
                    val keys = msgObj.keys()
                    val sb = StringBuilder()
                    while (keys.hasNext()) {
                        val key = keys.next() as String
                        val value = msgObj.getString(key)
                        sb.append(key.replace("-", " ")).append(" : ").append(value).append("\n")
                    }
                    val parent = findViewById<ViewGroup>(R.id.detail_container)
                    parent.findViewWithTag<EditText>(ccfFieldTag).setText(response.getString("BAMT"))

                    val detailsDialog = com.awesomedialog.blennersilva.awesomedialoglibrary.c(this)
                    detailsDialog.m(AppInfo.getAppName())
                    detailsDialog.k(sb.toString())
                    detailsDialog.h(R.color.dialogInfoBackgroundColor)
                    detailsDialog.j(R.drawable.ic_dialog_info, R.color.white)
                    detailsDialog.g(true)
                    detailsDialog.u(getString(R.string.dialog_ok_button))
                    detailsDialog.w(R.color.dialogInfoBackgroundColor)
                    detailsDialog.v(R.color.white)
                    detailsDialog.n()
                }
                // Shown after any successful verify. When ISVBE is 1, this is the first time the
                // button appears.
                findViewById<Button>(R.id.nprecharge_btn).visibility = View.VISIBLE
            } else {
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * STMSG is shown with a success or error icon depending on STCODE. Only success calls
     * resetFields.
     */
    private fun handlePaymentResponse(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                val message = response.getString("STMSG")
                showAlert(this, message, R.drawable.npsuccess)
                resetFields()
            } else {
                val message = response.getString("STMSG")
                showAlert(this, message, R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * Pays only when the option-amount save returned STCODE 0. It sends the dataString collected
     * when the payment was confirmed.
     */
    private fun submitBillPayment(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                callService(
                    "<REQTYPE>NPWAUBP</REQTYPE><SID>$serviceId</SID><DATA>${dataString!!.trim { it <= ' ' }}</DATA><LAT>${AppInfo.getLatitude()}</LAT><LONG>${AppInfo.getLongitude()}</LONG><GA>${AppInfo.getGaValue()}</GA>",
                    "NPWA_UBBillPayment",
                    "AppService.asmx",
                    this,
                    object : ResponseCallback {
                        override fun onResponse(response: JSONObject) {
                            super.onResponse(response)
                            handlePaymentResponse(response)
                        }
                    }
                )
            } else {
                val message = response.getString("STMSG")
                showAlert(this, message, R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * Runs once per field-list response. It fills fieldDefinitions, adds one input per definition
     * to detail_container in order, records the ISAF field's tag and sets which buttons show.
     * Missing keys throw, and the exception is only printed, so any views already added stay.
     */
    private fun handleFieldList(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                fieldDefinitions = ArrayList()
                val responseObject = response.get("STMSG")

                if (responseObject is JSONArray) {
                    val jsonArray: JSONArray = response.getJSONArray("STMSG")
                    for (j in 0 until jsonArray.length()) {
                        val jo: JSONObject = jsonArray.getJSONObject(j)
                        val fd = FieldDefinition()
                        fd.fieldId = jo.getString("FLDID")
                        fd.fieldName = jo.getString("FLDNAME")
                        fd.fieldType = jo.getString("FLDTYPE")
                        fd.maxLength = jo.getInt("MAXLEN")
                        fd.ispf = jo.getInt("ISPF")
                        fd.isaf = jo.getInt("ISAF")

                        // Only an ISMND of exactly 1 makes the field mandatory.
                        if (jo.getInt("ISMND") == 1) fd.isMandatory = true else fd.isMandatory = false

                        fieldDefinitions.add(fd)

                        if (jo.getString("FLDNAME") == "Customer Name") "FIELD${jo.getString("FLDID")}"
                        // If several fields have an ISAF of 1, the last one seen sets the tag.
                        if (jo.getInt("ISAF") == 1) ccfFieldTag = "FIELD${jo.getString("FLDID")}"

                        // "master" and "choice", in any case, become spinners. Other types become
                        // text fields, numeric when the type is "Numeric" in any case and plain
                        // text otherwise.
                        if (jo.getString("FLDTYPE").equals("master", true) || jo.getString("FLDTYPE").equals("choice", true)) {
                            addSpinnerField(
                                jo.getString("FLDNAME"),
                                jo.getString("FLDID")
                            )
                        } else {
                            addEditTextField(
                                jo.getString("FLDNAME"),
                                jo.getString("FLDID"),
                                if (jo.getString("FLDTYPE").equals("Numeric", true)) {
                                    InputType.TYPE_CLASS_NUMBER
                                } else {
                                    InputType.TYPE_CLASS_TEXT
                                },
                                jo.getInt("MAXLEN")
                            )
                        }
                    }
                } else {
                    val jo: JSONObject = response.getJSONObject("STMSG")
                    val fd = FieldDefinition()
                    fd.fieldId = jo.getString("FLDID")
                    fd.fieldName = jo.getString("FLDNAME")
                    fd.fieldType = jo.getString("FLDTYPE")
                    fd.maxLength = jo.getInt("MAXLEN")
                    fd.ispf = jo.getInt("ISPF")
                    fd.isaf = jo.getInt("ISAF")

                    if (jo.getInt("ISMND") == 1) fd.isMandatory = true else fd.isMandatory = false

                    fieldDefinitions.add(fd)

                    if (jo.getInt("ISAF") == 1) ccfFieldTag = "FIELD${jo.getString("FLDID")}"

                    if (jo.getString("FLDTYPE").equals("master", true) || jo.getString("FLDTYPE").equals("choice", true)) {
                        addSpinnerField(
                            jo.getString("FLDNAME"),
                            jo.getString("FLDID")
                        )
                    } else {
                        addEditTextField(
                            jo.getString("FLDNAME"),
                            jo.getString("FLDID"),
                            if (jo.getString("FLDTYPE").equals("Numeric", true)) {
                                InputType.TYPE_CLASS_NUMBER
                            } else {
                                InputType.TYPE_CLASS_TEXT
                            },
                            jo.getInt("MAXLEN")
                        )
                    }
                }

                // When ISVBE is 1 the bill has to be verified first, and the pay button stays
                // hidden until handleBillResponse succeeds. Otherwise payment is available at
                // once.
                if (response.getInt("ISVBE") == 1) {
                    findViewById<Button>(R.id.npverify_btn).visibility = View.VISIBLE
                    findViewById<Button>(R.id.nprecharge_btn).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.npverify_btn).visibility = View.GONE
                    findViewById<Button>(R.id.nprecharge_btn).visibility = View.VISIBLE
                }
            } else {
                // On failure the form is cleared and both buttons are hidden, so nothing can be
                // sent.
                val container = findViewById<LinearLayout>(R.id.detail_container)
                if (container.childCount > 0) container.removeAllViews()
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
                findViewById<Button>(R.id.npverify_btn).visibility = View.GONE
                findViewById<Button>(R.id.nprecharge_btn).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds one single-line input wrapped in its own LinearLayout with top padding. The tag is
     * "FIELD" plus the id, for example "FIELD12", except that an id of "FIELDPIN" is used as the
     * tag unchanged. The length filter caps input at maxLength characters.
     */
    private fun addEditTextField(
        fieldName: String,
        fieldId: String,
        fieldType: Int,
        maxLength: Int
    ) {
        try {
            val spacing =
                resources.getDimensionPixelOffset(R.dimen.npactivity_horizontal_margin)
            val container = LinearLayout(this)
            val lp = createLayoutParams(0)
            val editText: EditText = TextInputEditText(this).apply {
                tag = if (fieldId == "FIELDPIN") fieldId else "FIELD$fieldId"
                inputType = fieldType
                textSize = 14f
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
                hint = fieldName
                setHintTextColor(this@NPUtilityDetails.resources.getColor(R.color.npblack))
                setMaxLines(1)
                setPadding(spacing, spacing, spacing, spacing)
                layoutParams = lp
                // The theme-aware getDrawable overload is used on API 21 and above, and the older
                // one below it.
                background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    this@NPUtilityDetails.resources.getDrawable(R.drawable.np_edittext_background, null)
                else
                    this@NPUtilityDetails.resources.getDrawable(R.drawable.np_edittext_background)
                setPadding(spacing, spacing, spacing, spacing)
                layoutParams = lp
            }
            container.setPadding(0, spacing, 0, 0)
            container.addView(editText)
            findViewById<LinearLayout>(R.id.detail_container).addView(container)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds a label and a spinner tagged "spinner" plus the field id, 35dp high. The spinner has a
     * fresh OptionList and adapter, so each spinner's options stay separate even though several
     * requests may be pending.
     */
    private fun addSpinnerField(fieldName: String, fieldId: String) {
        try {
            optionList = OptionList()
            val titleTextView = TextView(this)
            titleTextView.text = fieldName
            titleTextView.layoutParams = createLayoutParams(0)
            findViewById<LinearLayout>(R.id.detail_container)
                .addView(titleTextView, titleTextView.layoutParams)

            val spinner = Spinner(this)
            spinner.tag = "spinner$fieldId"
            spinnerAdapter = SpinnerAdapter(this, R.layout.np_listview_raw, optionList!!.items)
            spinner.adapter = spinnerAdapter

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinner.background = resources.getDrawable(R.drawable.npwhite_background_border, null)
            } else {
                spinner.background =
                    resources.getDrawable(R.drawable.npwhite_background_border)
            }
            spinner.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(35f, this))
            findViewById<LinearLayout>(R.id.detail_container).addView(spinner)

            // handleMasterList works on the optionList and spinnerAdapter fields, so they are set
            // back to this spinner's own when its response arrives.
            val list = optionList
            val adapter = spinnerAdapter
            try {
                // The master-list request names the field by FID. Its response fills this spinner
                // through the captured pair.
                callService(
                    "<REQTYPE>NPWAUGML</REQTYPE><FID>$fieldId</FID>",
                    "NPWA_UBGetMasterList",
                    "AppService.asmx",
                    this,
                    object : ResponseCallback {
                        override fun onResponse(response: JSONObject) {
                            optionList = list
                            spinnerAdapter = adapter
                            handleMasterList(response)
                        }
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks fields in definition order and stops at the first mandatory one that is empty,
     * setting its error and focus and returning false. A spinner at position 0 counts as empty. On
     * success, dataString holds every field, including optional empty ones. For example, spinner 7
     * with value "X" and text field 9 with "55" give "7|X$9|55".
     */
    private fun validateAndCollectFields(): Boolean {
        val stringBuilder = StringBuilder()
        try {
            val container = findViewById<ViewGroup>(R.id.detail_container)
            for (i in fieldDefinitions.indices) {
                val fd = fieldDefinitions[i]
                if (fd.fieldType.equals("master", true) || fd.fieldType.equals("choice", true)) {
                    val spinner =
                        container.findViewWithTag<Spinner>("spinner${fieldDefinitions[i].fieldId}")
                    if (fd.isMandatory && spinner.selectedItemPosition == 0) {
                        val tv = spinner.getChildAt(0) as TextView
                        tv.error = "Message"
                        spinner.requestFocus()
                        return false
                    }
                    // The value comes from this spinner's own adapter, which holds its master list.
                    stringBuilder.append(fd.fieldId).append("|").append(
                        (spinner.selectedItem as SpinnerItem).value
                    ).append("$")
                } else {
                    val editText =
                        container.findViewWithTag<EditText>("FIELD${fd.fieldId}")
                    if (fieldDefinitions[i].isMandatory && editText.text.toString().isEmpty()) {
                        editText.error = "Enter ${fd.fieldName}"
                        editText.requestFocus()
                        return false
                    }
                    stringBuilder.append(fieldDefinitions[i].fieldId).append("|")
                        .append(editText.text.toString()).append("$")
                }
            }
            // Drops the trailing "$". With no definitions the length is 0, so substring(0, -1)
            // throws, and the catch shows an alert and returns false.
            dataString = stringBuilder.toString().substring(0, stringBuilder.length - 1)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
        }
        return false
    }

    /**
     * Resets only mandatory fields, moving spinners to the placeholder and clearing text. Optional
     * fields keep their values. dataString is then rebuilt from what remains, in the same format
     * as validateAndCollectFields.
     */
    private fun resetFields() {
        val stringBuilder = StringBuilder()
        try {
            val container = findViewById<ViewGroup>(R.id.detail_container)
            for (i in fieldDefinitions.indices) {
                val fd = fieldDefinitions[i]
                if (fd.fieldType.equals("master", true) || fd.fieldType.equals("choice", true)) {
                    val spinner =
                        container.findViewWithTag<Spinner>("spinner${fd.fieldId}")
                    if (fd.isMandatory && spinner.selectedItemPosition > 0) spinner.setSelection(0)
                    stringBuilder.append(fd.fieldId).append("|").append(
                        (spinner.selectedItem as SpinnerItem).value
                    ).append("$")
                } else {
                    val editText =
                        container.findViewWithTag<EditText>("FIELD${fd.fieldId}")
                    if (fieldDefinitions[i].isMandatory && editText.text.toString().isNotEmpty())
                        editText.setText("")

                    stringBuilder.append(fieldDefinitions[i].fieldId).append("|")
                        .append(editText.text.toString()).append("$")
                }
            }
            dataString = stringBuilder.toString().substring(0, stringBuilder.length - 1)
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
        }
    }

    /**
     * Asks for the field list of this service, and handleFieldList builds the form from it. If
     * serviceId is null, the string template inserts the text "null".
     */
    private fun fetchFieldList(serviceId: String?) {
        try {
            callService(
                "<REQTYPE>NPWAUGFL</REQTYPE><SID>$serviceId</SID>",
                "NPWA_UBGetFieldList",
                "AppService.asmx",
                this,
                object : ResponseCallback {
                    override fun onResponse(response: JSONObject) {
                        handleFieldList(response)
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the verify DATA. Spinners are required when mandatory, but text fields are required
     * only when ISPF is 1. The ISAF field always sends "1" instead of its text. For example, a
     * spinner 3 with value "A", an ISPF field 4 with "998", and an ISAF field 5 give
     * "3|A$4|998$5|1".
     */
    private fun collectVerifyData(): Boolean {
        val stringBuilder = StringBuilder()
        try {
            val container = findViewById<ViewGroup>(R.id.detail_container)
            for (i in fieldDefinitions.indices) {
                val fd = fieldDefinitions[i]
                val editText = container.findViewWithTag<EditText>("FIELD${fd.fieldId}")
                if (fd.fieldType.equals("master", true) || fd.fieldType.equals("choice", true)) {
                    val spinner =
                        container.findViewWithTag<Spinner>("spinner${fd.fieldId}")
                    fd.ispf
                    if (fd.isMandatory && spinner.selectedItemPosition == 0) {
                        val tv = spinner.getChildAt(0) as TextView
                        tv.error = "Please Select ${fd.fieldName}"
                        spinner.requestFocus()
                        return false
                    }
                } else {
                    if (fd.ispf == 1 && editText.text.toString().isEmpty()) {
                        editText.error = "Enter ${fd.fieldName}"
                        editText.requestFocus()
                        return false
                    }
                }

                if (fd.fieldType.equals("master", true) || fd.fieldType.equals("choice", true)) {
                    val spinner =
                        container.findViewWithTag<Spinner>("spinner${fd.fieldId}")
                    stringBuilder.append(fd.fieldId).append("|")
                        .append((spinner.selectedItem as SpinnerItem).value)
                        .append("$")
                } else {
                    if (fd.isaf == 1) {
                        stringBuilder.append(fieldDefinitions[i].fieldId).append("|").append("1")
                            .append("$")
                    } else {
                        stringBuilder.append(fieldDefinitions[i].fieldId).append("|")
                            .append(editText.text.toString()).append("$")
                    }
                }
            }
            // The trailing "$" is removed. As in validateAndCollectFields, an empty definition
            // list makes substring throw, and the method returns false.
            dataString = stringBuilder.toString().substring(0, stringBuilder.length - 1)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
        }
        return false
    }

    /**
     * Sends the bill's REQID with the comma-joined amounts. submitBillPayment pays only after this
     * response.
     */
    private fun saveOptionAmount(selectedAmounts: String, requestId: String) {
        try {
            callService(
                "<REQTYPE>NPWAUBSOA</REQTYPE><REQID>$requestId</REQID><AMTLST>$selectedAmounts</AMTLST>",
                "NPWA_UBSaveOptionAmount",
                "AppService.asmx",
                this,
                object : ResponseCallback {
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        submitBillPayment(response)
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * First copies the dialog total into the ISAF field, so the amount that is confirmed is the
     * amount that is later sent. Then it lists each field as "name:value" under a heading line.
     * Spinners show the item's value, not its label.
     */
    fun buildConfirmationText() {
        val stringBuilder = StringBuilder()
        try {
            val container = findViewById<LinearLayout>(R.id.detail_container)

            val ccfel = container.findViewWithTag<EditText>(ccfFieldTag)
            ccfel.setText(totalAmountEdit.text.toString())

            stringBuilder.append("Please conform bill payment details").append("\n")
            for (i in fieldDefinitions.indices) {
                val fd = fieldDefinitions[i]
                if (fd.fieldType.equals("master", true) || fd.fieldType.equals("choice", true)) {
                    val spinner =
                        container.findViewWithTag<Spinner>("spinner${fd.fieldId}")
                    stringBuilder.append(fd.fieldName).append(":").append(
                        (spinner.selectedItem as SpinnerItem).value
                    ).append("\n")
                } else {
                    val editText =
                        container.findViewWithTag<EditText>("FIELD${fd.fieldId}")
                    stringBuilder.append(fd.fieldName).append(":").append(
                        editText.text.toString()
                    ).append("\n")
                }
                // Removes the final newline from the text built so far.
                confirmationText = stringBuilder.toString().substring(0, stringBuilder.length - 1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
        }
    }

    /**
     * Always starts from the bill's BAMT and replaces it with the sum when amounts are ticked. For
     * example, ["120.5", "30"] sets the total to "150.5", and a ccf of "5" then gives "155.5".
     * With no ticks the total returns to BAMT. The list is stored last for the payment step.
     */
    override fun onAmountsSelected(selectedAmounts: ArrayList<String>) {
        totalAmountEdit.setText((totalAmountText.toDouble()).toString())
        if (selectedAmounts.size > 0) {
            totalAmountEdit.setText(selectedAmounts.sumOf { it.toDouble() }.toString())
            if (ccfAmountEdit.text.toString().isNotEmpty()) {
                amountAfterCcfView.text = ((ccfAmountEdit.text.toString().toDoubleOrNull() ?: 0.0) + totalAmountEdit.text.toString().toDouble()).toString()
            } else if (ccfAmountEdit.text.toString().isEmpty()) {
                val d = 0 + totalAmountEdit.text.toString().toDouble()
                amountAfterCcfView.text = d.toString()
            }
        } else {
            if (ccfAmountEdit.text.toString().isEmpty()) {
                val d = 0 + totalAmountEdit.text.toString().toDouble()
                amountAfterCcfView.text = d.toString()
            } else {
                amountAfterCcfView.text =
                    ((ccfAmountEdit.text.toString().toDoubleOrNull() ?: 0.0) + totalAmountEdit.text.toString().toDouble()).toString()
            }
        }
        this.selectedAmounts = selectedAmounts
    }

    /**
     * After the default back handling, the category screen is opened again with the same pagenm,
     * so it shows the page this screen came from.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, NPUtilityCategory::class.java)
        intent.putExtra("pagenm", pageName)
        startActivity(intent)
    }

    /**
     * Reads serid, pagenm and sernm if present, colours the action bar with the theme colour and
     * starts loading the field list. Both buttons work only after that list arrives, because they
     * read fieldDefinitions.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.np_utility_details)
        val colorDrawable = ColorDrawable(Color.parseColor(AppInfo.getThemeColor()))
        val actionBar: androidx.appcompat.app.ActionBar = supportActionBar!!
        actionBar.setBackgroundDrawable(colorDrawable)

        val intent = intent
        if (intent.hasExtra("serid")) serviceId = intent.getStringExtra("serid")
        if (intent.hasExtra("pagenm")) pageName = intent.getStringExtra("pagenm").toString()
        if (intent.hasExtra("sernm")) serviceName = intent.getStringExtra("sernm")

        fetchFieldList(serviceId)
        actionBar.setTitle(serviceName)

        // The logo is hidden only when the page name equals the otherutility string.
        if (pageName == resources.getString(R.string.otherutility)) {
            val bbpsLogo = findViewById<ImageView>(R.id.bbpslogo)
            bbpsLogo.visibility = View.GONE
        }

        // Verify sends the collectVerifyData string with location and GA values, and
        // handleBillResponse handles the reply.
        findViewById<Button>(R.id.npverify_btn).setOnClickListener {
            try {
                if (!collectVerifyData()) return@setOnClickListener
                if (dataString.isNullOrEmpty()) {
                    showAlert(
                        this@NPUtilityDetails,
                        resources.getString(R.string.allfild),
                        R.drawable.nperror
                    )
                } else {
                    callService(
                        "<REQTYPE>NPWAUBBV</REQTYPE><SID>$serviceId</SID><DATA>$dataString</DATA>" +
                                "<LAT>${AppInfo.getLatitude()}</LAT><LONG>${AppInfo.getLongitude()}</LONG><GA>${AppInfo.getGaValue()}</GA>",
                        "NPWA_UBBillVerify",
                        "AppService.asmx",
                        this,
                        object : ResponseCallback {
                            override fun onResponse(response: JSONObject) {
                                super.onResponse(response)
                                handleBillResponse(response)
                            }
                        }
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Direct payment, without the bill dialog or amount options. It uses the same request and
        // handler as the unticked path in the confirmation dialog.
        findViewById<Button>(R.id.nprecharge_btn).setOnClickListener {
            try {
                if (!validateAndCollectFields()) return@setOnClickListener
                if (dataString!!.isEmpty()) {
                    showAlert(
                        this@NPUtilityDetails,
                        resources.getString(R.string.allfild),
                        R.drawable.nperror
                    )
                } else {
                    callService(
                        "<REQTYPE>NPWAUBP</REQTYPE><SID>$serviceId</SID><DATA>${dataString!!.trim { it <= ' ' }}</DATA><LAT>${AppInfo.getLatitude()}</LAT><LONG>${AppInfo.getLongitude()}</LONG><GA>${AppInfo.getGaValue()}</GA>",
                        "NPWA_UBBillPayment",
                        "AppService.asmx",
                        this,
                        object : ResponseCallback {
                            override fun onResponse(response: JSONObject) {
                                super.onResponse(response)
                                handlePaymentResponse(response)
                            }
                        }
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A callback object with an empty body, used for the details dialog built in
     * handleBillResponse.
     */
    private class OkListener() :
        com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a {
        override fun a() {}
    }
}
