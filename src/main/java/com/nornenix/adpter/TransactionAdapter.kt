/*
 * Shows a list of transaction records in a RecyclerView and, on request, turns one record into an
 * HTML receipt that is sent to the Android print service. onCreateViewHolder inflates a row per
 * holder, onBindViewHolder fills the row's text views from a TransactionBean, and it wires the
 * row's button to build a receipt for that record. The transactionMode string picks both the row
 * variant and the receipt layout: exactly "matm" gives the card-number variant, and any other
 * value gives the AEPS one. A receipt is loaded into a WebView that is never added to the screen,
 * and its onPageFinished callback passes the page to printView, so printing happens only after the
 * page has loaded.
 */
package com.nornenix.adpter

import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.R
import com.nornenix.MainActivity
import com.nornenix.BeansLib.TransactionBean
import java.util.ArrayList

/**
 * transactions is read by index on every bind, and its size is the item count, so any change to
 * the list needs the matching RecyclerView notify call. transactionMode is compared to "matm"
 * exactly, with case, so "MATM" takes the AEPS path.
 */
class TransactionAdapter(private val transactions: ArrayList<TransactionBean>, private var context: Context, private val transactionMode: String) :
    RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {

    /**
     * Holds the most recent receipt WebView from the time it is built until its page finishes. A
     * second click before then overwrites it, and the first page's onPageFinished later sets it to
     * null while the second may still be loading.
     */
    private var webView: WebView? = null

    init {
        // Instance is created but never kept
        MainActivity()
    }

    // Function to print the content of the WebView
    private fun printView(webView: WebView) {
        // The print service is looked up only on API 19 and above; on older devices printManager
        // stays null and the print call below is skipped.
        val printManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            context?.getSystemService(Context.PRINT_SERVICE) as PrintManager
        } else {
            null
        }

        // WebView.createPrintDocumentAdapter(String) is available from API 21; the name passed
        // here becomes the document name given to the print framework.
        val printAdapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.createPrintDocumentAdapter("Document")
        } else {
            null
        }

        // The print job is named "Document" and gets an empty PrintAttributes set, so paper,
        // orientation and printer are chosen by the user in the system print dialog that
        // PrintManager.print opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager?.print("Document", printAdapter, PrintAttributes.Builder().build())
        }
    }

    /**
     * Builds the AEPS receipt page, which has an Available Balance row that the MATM page lacks.
     * Every argument is pasted into the HTML as given, and Kotlin string concatenation turns a
     * null argument into the text "null" on the receipt. TAmount arrives already computed by the
     * click handler.
     */
    private fun buildAepsReceipt(Shop: String?, trnId: String?, transType: String?, trnDate: String?, BName: String?, CNo: String?, UID: String?, BankRef: String?, Status: String?, Amount: String?, sCharge: String?, TAmount: String?, BalanceLeft: String?) {
        // Initialize WebView
        val receiptView = WebView(context)
        // The field is set before loading starts, so it refers to this view while the asynchronous
        // load runs.
        webView = receiptView
        // Set up WebViewClient to handle loading completion and trigger print
        receiptView.webViewClient = object : WebViewClient() {
            // Runs after loading completes. This is the only place a receipt reaches printView,
            // and the field is then cleared.
            override fun onPageFinished(view: WebView, url: String) {
                printView(view)
                webView = null // Clean up WebView reference
            }
            // Returning false lets the WebView load any navigation itself instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false // Load all URLs in WebView
            }
        }

        // Load the generated HTML content into the WebView
        val html = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>AEPS</title><style type=\"text/css\">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}" +
                ".auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}" +
                "\u200b.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head>" +
                "<body ><table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;\"><tr><td style=\"border-bottom: none\">" +
                "<table ><tr><td class=\"auto-style2\">&nbsp;</td><td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\"><img alt=\"logo\" longdesc=\"logo comp\" src=\"file:///android_asset/images/aeps_logo.png\" style=\"height:70px;width:auto;\" /></td></tr></table></td></tr>" +
                "<tr><td><table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\">" +
                "<tr><td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td><td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">" + Shop + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td><td id=\"txtTrnID\" colspan=\"1\">" + trnId + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td><td class=\"auto-style2\">:</td><td id=\"txtTrnType\">" + transType + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtTrnDate\">$trnDate</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Name</td><td class=\"auto-style2\">:</td><td id=\"txtBankName\" colspan=\"1\">$BName</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td>" +
                "<td class=\"auto-style2\">:</td ><td id=\"txtMobileNo\" colspan=\"1\">$CNo</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Aadhaar No</td><td class=\"auto-style2\">:</td><td id=\"txtAadhaarNo\" colspan=\"1\">$UID</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">$BankRef</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Available Balance</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">$BalanceLeft</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtStatus\">$Status</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td><td class=\"auto-style2\">:</td><td id=\"txtAmount\">$Amount</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtSCharge\">$sCharge</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount</td><td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">$TAmount</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr></table></td></tr><tr><td style=\"text-align: center\" id=\"txtFooter\">" +
                "<font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td></tr></table></body></html>"
        // The load is asynchronous, so this method returns before printing, and the print job
        // starts later from onPageFinished. The base URL is null, and the content is declared as
        // HTML in UTF-8.
        receiptView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
    }

    /**
     * Builds the MATM receipt. It differs from the AEPS page in labelling the UID value "Card No"
     * and in having no Available Balance row, so it takes twelve arguments instead of thirteen.
     * Null arguments appear as the text "null".
     */
    private fun buildMatmReceipt(Shop: String?, trnId: String?, transType: String?, trnDate: String?, BName: String?, CNo: String?, UID: String?, BankRef: String?, Status: String?, Amount: String?, sCharge: String?, TAmount: String?) {
        // Initialize WebView
        val receiptView = WebView(context)
        webView = receiptView
        // Set up WebViewClient to handle loading completion and trigger print
        receiptView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                printView(view)
                webView = null // Clean up WebView reference
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false // Load all URLs in WebView
            }
        }
        // Load the generated HTML content into the WebView
        val html = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>MATM</title><style type=\"text/css\">" +
                "body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}.auto-style2 {text-align: justify;}" +
                ".auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}" +
                "\u200b.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head>" +
                "<body ><table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;\"><tr><td style=\"border-bottom: none\">" +
                "<table ><tr><td class=\"auto-style2\">&nbsp;</td><td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\"><img alt=\"logo\" " +
                "longdesc=\"logo comp\" src=\"file:///android_asset/images/AEPS_Logo.png\" style=\"height:70px;width:auto;\" /></td></tr></table></td></tr>" +
                "<tr><td><table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\">" +
                "<tr><td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">$Shop</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td><td id=\"txtTrnID\" colspan=\"1\">$trnId</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtTrnType\">$transType</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td><td class=\"auto-style2\">:</td>" +
                "<td id=\"txtTrnDate\">$trnDate</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><td colspan=\"4\">" +
                "<hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td>" +
                "<td class=\"auto-style2\">:</td ><td id=\"txtMobileNo\" colspan=\"1\">$CNo</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Card No</td><td class=\"auto-style2\">:</td><td id=\"txtAadhaarNo\" colspan=\"1\">$UID</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td><td class=\"auto-style2\">:</td>" +
                "<td id=\"txtBankRefNo\" colspan=\"1\">$BankRef</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtStatus\">$Status</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtAmount\">$Amount</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtSCharge\">$sCharge</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">$TAmount</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr></table></td></tr>" +
                "<tr><td style=\"text-align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td></tr></table></body></html>"
        // As in the AEPS builder, printing starts only after onPageFinished fires for this load.
        receiptView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
    }

    /**
     * Runs for each visible position, including reused holders. Every text view is overwritten
     * here, so no value carries over from the row a holder showed before.
     */
    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val transaction = transactions[position]

        holder.amountView.text = transaction.amount
        holder.transactionIdView.text = transaction.transactionId
        holder.transactionDateView.text = transaction.transactionDate
        holder.mobileNoView.text = transaction.mobileNo
        holder.transactionTypeView.text = transaction.transactionType
        holder.availableBalanceView.text = transaction.availableBalance
        holder.uidView.text = transaction.uid
        holder.bankRefNoView.text = transaction.bankRefNo
        holder.bankNameView.text = transaction.bankName
        // The view bound as serviceChargeView, id txt_stdiscription, receives the status text. The
        // service charge itself is used only when the receipt is built.
        holder.serviceChargeView.text = transaction.status

        // There is no else branch because transactionMode is fixed for the adapter's lifetime, so
        // every holder gets the same label and row visibility.
        if (transactionMode == "matm") {
            holder.uidLabel.text = context.resources.getString(R.string.card_no)
            holder.bankDetailsRow.visibility = View.GONE
        }

        // These are case-sensitive substring tests. For example, "Transaction Success" shows the
        // button, but "success" or "Failed" hides it. Both branches set the visibility so that a
        // recycled holder never keeps the state from its earlier row.
        if (transaction.status.contains("Success") || transaction.status.contains("Pending") || transaction.status.contains("Initiated")) {
            holder.showButton.visibility = View.VISIBLE
        } else {
            holder.showButton.visibility = View.GONE
        }

        // A new listener replaces the old one on each bind and captures this position's
        // transaction, so a reused holder prints the record it currently shows.
        holder.showButton.setOnClickListener {
            // Only a plain number, digits with an optional decimal part such as "12" or "2.5",
            // passes this check. Any other value makes the click do nothing.
            if (transaction.serviceCharge.isNotEmpty() && transaction.serviceCharge.matches(Regex("^[0-9]+(\\.[0-9]+)?\$"))) {
                val tamount = transaction.serviceCharge.toDouble() + transaction.amount.toDouble()
                // The MATM builder receives no availableBalance argument, which matches its page
                // having no balance row.
                if (transactionMode == "matm")
                    buildMatmReceipt(transaction.member, transaction.transactionId, transaction.transactionType, transaction.transactionDate, transaction.bankName, transaction.mobileNo, transaction.uid, transaction.bankRefNo, transaction.status, transaction.amount, transaction.serviceCharge, tamount.toString())
                else
                    buildAepsReceipt(transaction.member, transaction.transactionId, transaction.transactionType, transaction.transactionDate, transaction.bankName, transaction.mobileNo, transaction.uid, transaction.bankRefNo, transaction.status, transaction.amount, transaction.serviceCharge, tamount.toString(), transaction.availableBalance)
            }
        }
    }

    /**
     * Passing the parent with attachToRoot false applies the parent's layout params to the
     * inflated row and leaves attaching it to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.npaeps_row, parent, false)
        return TransactionViewHolder(view)
    }

    /**
     * Returns the current size of the shared list, so an empty list shows no rows and builds no
     * receipts.
     */
    override fun getItemCount() = transactions.size

    /**
     * Looks up each child view once when the holder is created. Binds then reuse these references
     * instead of searching the row again.
     */
    class TransactionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val transactionIdView: TextView = itemView.findViewById(R.id.txt_trnid)
        val transactionTypeView: TextView = itemView.findViewById(R.id.txt_trntype)
        val transactionDateView: TextView = itemView.findViewById(R.id.txt_trndate)
        val uidView: TextView = itemView.findViewById(R.id.txt_uid)
        val uidLabel: TextView = itemView.findViewById(R.id.lbl_uid)
        val amountView: TextView = itemView.findViewById(R.id.txt_amt)
        val mobileNoView: TextView = itemView.findViewById(R.id.txt_mobno)
        val bankRefNoView: TextView = itemView.findViewById(R.id.txt_bankrefno)
        val bankNameView: TextView = itemView.findViewById(R.id.txt_bankname)
        /**
         * This field's name does not match its id, txt_stdiscription, and onBindViewHolder puts
         * the status text in this view.
         */
        val serviceChargeView: TextView = itemView.findViewById(R.id.txt_stdiscription)
        val availableBalanceView: TextView = itemView.findViewById(R.id.txt_abl)
        /**
         * This row is hidden in "matm" mode. In any other mode its visibility is never set in
         * code, so it keeps whatever the layout gives it.
         */
        val bankDetailsRow: TableRow = itemView.findViewById(R.id.trbankdetails)
        val showButton: Button = itemView.findViewById(R.id.npbtn_show)
    }
}
