/*
 * Lets the user pick a status, a transaction type and a date range, then requests an AEPS
 * transaction report and opens the result list. onCreate fills both spinners from pairs of
 * resource arrays and records each displayed label's code in one shared map. It also sets both
 * date fields to today and attaches the click handlers. Date pickers update the day, month and
 * year fields and the visible texts. The search handler turns the current selections into a WAREQ
 * fragment for callService. Its callback goes to parseTransactions, which builds TransactionBeans,
 * hands them to AppInfo and moves to NPAepsrptlist.
 */
package com.nornenix

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.nornenix.BeansLib.AppInfo
import com.nornenix.BeansLib.TransactionBean
import com.nornenix.adpter.StateListAdapter
import com.nornenix.interface_.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

open class NPAEPSReport : MainActivity() {
    /**
     * The starting values of this field and transTypeCode are replaced on every search by the
     * optionCodes lookup. A label that is not in the map yields null, which string concatenation
     * then writes as "null".
     */
    private var statusCode: String? = "-1"
    private var transTypeCode: String? = "0"

    /**
     * Both spinners share this map, keyed by displayed label. If a label appears in both arrays,
     * it keeps the transaction-type id, because that loop runs second.
     */
    private lateinit var optionCodes: HashMap<String, String>

    /**
     * These strings hold dates as day/month/year with no zero padding, and only the search sends
     * them.
     */
    private lateinit var fromDateText: String
    private lateinit var toDateText: String
    private lateinit var todayDateText: String

    /**
     * Months are stored 1-based, as shown to the user. They are converted to and from the 0-based
     * months that Calendar and DatePicker use.
     */
    private var fromYear = 0
    private var fromMonth = 0
    private var fromDay = 0
    private var toYear = 0
    private var toMonth = 0
    private var toDay = 0

    private lateinit var statusSpinner: Spinner
    private lateinit var transTypeSpinner: Spinner
    lateinit var operatorList: TextView
    /**
     * This list is kept across searches and handed to AppInfo when records are found.
     */
    private val transactions = ArrayList<TransactionBean>()

     override fun onBackPressed() {
        // super finishes this screen first, and the report menu is then started with a
        // left-sliding animation.
        super.onBackPressed()
        startActivity(Intent(this@NPAEPSReport, NPReportList::class.java))
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aepsreport)
        // parseColor throws IllegalArgumentException if the theme colour is not a colour string it
        // accepts.
        val colorCode = Color.parseColor(AppInfo.getThemeColor())
        val colorDrawable = ColorDrawable(colorCode)
        val actionBar = supportActionBar
        // The theme must provide an action bar, otherwise the !! throws.
        actionBar!!.setBackgroundDrawable(colorDrawable)

        optionCodes = HashMap()

        statusSpinner = findViewById(R.id.wallet_status)
        transTypeSpinner = findViewById(R.id.sp_trntype)

        // These local TextViews share their names with the String fields, which is why the fields
        // are written through this@NPAEPSReport below.
        val fromDateText = findViewById<TextView>(R.id.setwalletFromdate)
        val toDateText = findViewById<TextView>(R.id.setwalletTodate)
        operatorList = findViewById(R.id.txt_oprlist)

        val search = findViewById<Button>(R.id.btn_walletreport)
        val mid_uid = findViewById<EditText>(R.id.txt_uid)
        val mobileno = findViewById<EditText>(R.id.mobileno)

        val layout_opr = findViewById<LinearLayout>(R.id.ll_opr)
        // With the mobile field hidden, CMOBNO is normally sent as its current text, which starts
        // empty.
        layout_opr.setVisibility(View.GONE)
        mobileno.setVisibility(View.GONE)

        // Status Options
        val statusOptions = resources.getStringArray(R.array.np_statusOption)
        // Each id must sit at the same index as its label, and each id array must be at least as
        // long as its label array, or the loops below throw ArrayIndexOutOfBoundsException.
        val statusIds = resources.getStringArray(R.array.np_statusID)
        // The labels are copied into an ArrayList for the adapter.
        val statusList = ArrayList(listOf(*statusOptions))

        // Trans Options
        val ttOptions = resources.getStringArray(R.array.np_statusttOption)
        val ttIds = resources.getStringArray(R.array.np_statusttID)
        val ttList = ArrayList(listOf(*ttOptions))
        operatorList.setVisibility(View.GONE)


        // Status
        for (i in statusOptions.indices) {
            optionCodes[statusOptions[i]] = statusIds[i]
        }

        // Set the adapter to the spinner
        val statusAdapter = StateListAdapter(
            this@NPAEPSReport,
            R.layout.np_listview_raw,
            R.id.desc, statusList
        )
        statusSpinner.setAdapter(statusAdapter)


        // Trans Type
        for (i in ttOptions.indices) {
            optionCodes[ttOptions[i]] = ttIds[i]
        }

        val ttAdapter = StateListAdapter(
            this@NPAEPSReport,
            R.layout.np_listview_raw,
            R.id.desc, ttList
        )
        transTypeSpinner.setAdapter(ttAdapter)


        // Current date init
        val c = Calendar.getInstance()
        fromYear = c.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so index 2 becomes month 3. Day 5 then gives the text
        // "5/3/" followed by the year.
        fromMonth = c.get(Calendar.MONTH) + 1
        fromDay = c.get(Calendar.DAY_OF_MONTH)
        toYear = fromYear
        toMonth = fromMonth
        toDay = fromDay
        this@NPAEPSReport.fromDateText = "" + fromDay + "/" + fromMonth + "/" + fromYear
        this@NPAEPSReport.toDateText = "" + toDay + "/" + toMonth + "/" + toYear
        todayDateText = "" + fromDay + "/" + fromMonth + "/" + fromYear
        // The date TextViews both start at today, matching the from and to fields.
        fromDateText.setText(todayDateText)
        toDateText.setText(todayDateText)

        fromDateText.setOnClickListener({ v -> onFromDateClick(this@NPAEPSReport, fromDateText, v) })
        toDateText.setOnClickListener({ v -> onToDateClick(this@NPAEPSReport, toDateText, v) })
        search.setOnClickListener({ v ->
            onSearchClick(
                this@NPAEPSReport,
                fromDateText,
                toDateText,
                mobileno,
                mid_uid,
                v
            )
        })
    }


    private fun onFromDateClick(
        activity: NPAEPSReport,
        fromDateText: TextView, v: View
    ) {
        // The picker opens at the last chosen from-date; 1 is subtracted because the picker wants
        // a 0-based month.
        val fromDatePickerDialog = DatePickerDialog(
            activity,
            { view, year, monthOfYear, dayOfMonth ->
                onFromDateSet(
                    activity,
                    fromDateText, view, year, monthOfYear, dayOfMonth
                )
            },
            fromYear, fromMonth - 1, fromDay
        )
        fromDatePickerDialog.show()
    }

    private fun onFromDateSet(
        activity: NPAEPSReport,
        fromDateText: TextView, view: DatePicker,
        year: Int, monthOfYear: Int, dayOfMonth: Int
    ) {
        fromDay = dayOfMonth
        // The picker's 0-based month is converted back, so a monthOfYear of 0 is stored and shown
        // as 1.
        fromMonth = monthOfYear + 1
        fromYear = year
        fromDateText.setText("" + fromDay + "/" + fromMonth + "/" + fromYear)
    }

    private fun onToDateClick(activity: NPAEPSReport, toDateText: TextView, v: View) {
        val toDatePickerDialog = DatePickerDialog(
            activity, { view, year, monthOfYear, dayOfMonth ->
                onToDateSet(
                    activity,
                    toDateText, view, year, monthOfYear, dayOfMonth
                )
            },
            toYear, toMonth - 1, toDay
        )
        toDatePickerDialog.show()
    }

    private fun onToDateSet(
        activity: NPAEPSReport,
        toDateText: TextView, view: DatePicker, year: Int, monthOfYear: Int,
        dayOfMonth: Int
    ) {
        toDay = dayOfMonth
        // The to-date keeps the same 1-based rule, and nothing checks that it falls on or after
        // the from-date.
        toMonth = monthOfYear + 1
        toYear = year
        toDateText.setText("" + toDay + "/" + toMonth + "/" + toYear)
    }


    private fun onSearchClick(
        activity: NPAEPSReport,
        fromDateText: TextView, toDateText: TextView,
        mobileno: EditText, mid_uid: EditText, v: View
    ) {
        val pos = statusSpinner.getSelectedItemPosition()

        // A position below zero means no status is selected. The error is shown on the spinner's
        // first child, and the search stops.
        if (pos < 0) {
            val selectedView = statusSpinner.getChildAt(0) as TextView
            selectedView.setError(getResources().getString(R.string.plsselectstatusoption))
            statusSpinner.requestFocus()
            return
        }

        var selectedOption = statusSpinner.getSelectedItem().toString()
        // The selected label is turned back into the code that the request carries.
        statusCode = optionCodes[selectedOption]

        // The request uses the text currently displayed, so it always matches what the user sees.
        this@NPAEPSReport.fromDateText = fromDateText.getText().toString()
        this@NPAEPSReport.toDateText = toDateText.getText().toString()

        val mobile = mobileno.getText().toString()
        val mid = mid_uid.getText().toString()

        selectedOption = transTypeSpinner.getSelectedItem().toString()
        transTypeCode = optionCodes[selectedOption]

        // The values go in without escaping. callService adds the WAREQ wrapper and the envelope
        // around this fragment.
        var wareq = ("<REQTYPE>NPWAAEPSTR</REQTYPE>"
                + "<FDT>" + this@NPAEPSReport.fromDateText + "</FDT>"
                + "<TDT>" + this@NPAEPSReport.toDateText + "</TDT>"
                + "<UIDVID>" + mid + "</UIDVID>"
                + "<CMOBNO>" + mobile + "</CMOBNO>" + "<TT>" + transTypeCode + "</TT>"
                + "<ST>" + statusCode + "</ST>")

        // The callback receives the WARESP object. A reply with STCODE 2 never reaches it, because
        // callService finishes this screen in that case.
        callService(
            wareq, "NPWA_AEPSTransactionRep",
            "AppService.asmx", activity,
            object : ResponseCallback {
                override fun onResponse(waresp: JSONObject) {
                    super.onResponse(waresp)
                    parseTransactions(activity, waresp)
                }
            }
        )
    }


    private fun parseTransactions(activity: NPAEPSReport, waresp: JSONObject): ArrayList<TransactionBean>? {
        try {
            // Only STCODE 0 is parsed as results. Any other code shows STMSG as the alert text.
            if (waresp.getInt("STCODE") === 0) {
                var transaction: TransactionBean
                // STMSG holds an array when there are several records and a single object when
                // there is one. Both shapes map the same twelve keys, and any missing key throws
                // into the catch.
                if (waresp.get("STMSG") is JSONArray) {
                    val jsonArray: JSONArray = waresp.getJSONArray("STMSG")
                    for (i in 0..<jsonArray.length()) {
                        val obj: JSONObject = jsonArray.getJSONObject(i)
                        transaction = TransactionBean()
                        transaction.setTrnId(obj.getString("TRNID"))
                        transaction.setTrnDate(obj.getString("TRNDATE"))
                        transaction.setTrnType(obj.getString("TRNTYP"))
                        transaction.setUidVid(obj.getString("UIDVID"))
                        transaction.setCustMobile(obj.getString("CMOBNO"))
                        transaction.setBankName(obj.getString("BKNM"))
                        transaction.setAmount(obj.getString("AMT"))
                        transaction.setBrNo(obj.getString("BRNO"))
                        transaction.setStatus(obj.getString("STATUS"))
                        transaction.setFrName(obj.getString("FRNM"))
                        transaction.setCcf(obj.getString("CCF"))
                        transaction.setAbl(obj.getString("ABL"))
                        // transactions is a field that is cleared only when parsing fails, so
                        // searches that find nothing leave it as it was.
                        transactions.add(transaction)
                    }
                } else {
                    val obj: JSONObject = waresp.getJSONObject("STMSG")
                    transaction = TransactionBean()
                    transaction.setTrnId(obj.getString("TRNID"))
                    transaction.setTrnDate(obj.getString("TRNDATE"))
                    transaction.setTrnType(obj.getString("TRNTYP"))
                    transaction.setUidVid(obj.getString("UIDVID"))
                    transaction.setCustMobile(obj.getString("CMOBNO"))
                    transaction.setBankName(obj.getString("BKNM"))
                    transaction.setAmount(obj.getString("AMT"))
                    transaction.setBrNo(obj.getString("BRNO"))
                    transaction.setStatus(obj.getString("STATUS"))
                    transaction.setFrName(obj.getString("FRNM"))
                    transaction.setCcf(obj.getString("CCF"))
                    transaction.setAbl(obj.getString("ABL"))
                    transactions.add(transaction)
                }

                // An empty STMSG array with STCODE 0 adds nothing. If the list is still empty,
                // nothing happens, with neither navigation nor an alert.
                if (transactions.size > 0) {
                    // The list reaches the next screen through AppInfo, not through the Intent.
                    AppInfo.setTransactionList(transactions)
                    val opnamelist = Intent(activity, NPAepsrptlist::class.java)
                    opnamelist.putExtra("page_type", "aeps")
                    startActivity(opnamelist)
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                    // This screen is closed after the list screen opens.
                    finish()
                }
            } else {
                showAlert(this@NPAEPSReport, waresp.getString("STMSG"), R.drawable.nperror)
            }
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            // Any parse failure empties the accumulated list and then shows the generic error.
            transactions.clear()
            showAlert(this@NPAEPSReport, resources.getString(R.string.nperror_occured), R.drawable.nperror)
            return null
        }
    }
}
