/*
 * Base activity that other screens extend so they can call a SOAP web service and show shared
 * dialogs. callService and sendRequest wrap a request fragment in a SOAP 1.2 envelope built by
 * buildSoapEnvelope, whose header carries the session, access key and location values from
 * AppInfo. They post it to AppInfo's base URL plus a relative path, cut the JSON object out of the
 * text reply and pass it to a ResponseCallback. Both show the progress dialog before sending.
 * callService hides it itself, while sendRequest hides it only on failure, and showAlert reports
 * every error. saveBase64Image and its helpers turn a Base64 string into an image file on storage.
 */
package com.nornenix

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.nornenix.BeansLib.AppInfo
import com.nornenix.BeansLib.SessionBean
import com.nornenix.interface_.ResponseCallback
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

@Suppress("UNUSED_PARAMETER", "KotlinConstantConditions")
open class MainActivity : AppCompatActivity() {
    /**
     * showProgress replaces this on every call, and hideProgress reads it. hideProgress therefore
     * throws UninitializedPropertyAccessException if showProgress never ran first. A dialog from
     * an earlier call that was never hidden can no longer be reached through this field.
     */
    lateinit var progressDialog: ProgressDialog
    var session: SessionBean? = null
    /**
     * This client is built only for NPWA_UBBillVerify and is kept between calls. No other
     * operation passes it to its request.
     */
    private var httpClient: OkHttpClient? = null
    /**
     * These are shared response fields for subclasses, and each starts empty. In the code here
     * only message is written, by callService, when a reply has STCODE 2.
     */
    var message = ""
    var token = ""
    var txnId = ""
    var amount = ""
    var balance = ""
    var bankName = ""
    var ifsc = ""
    var bankRef = ""
    var walletId = ""
    var status = ""
    var txnType = ""
    var agentId = ""
    var tranDate = ""
    var userName = ""
    var vendorCode = ""
    var operator = ""
    var remark = ""
    var errorCode = ""

    open fun showProgress(mContext: Context) {
        try {
            // A new dialog is made on each call and is bound to the given context, not necessarily
            // to this activity.
            progressDialog = ProgressDialog(mContext)
            progressDialog
                .show()
            // The background is made transparent so that only the content of the custom layout is
            // visible.
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // The layout is set after show(), so it replaces the content the dialog built when it
            // was first shown.
            progressDialog.setContentView(R.layout.npprogress_dialog)
            progressDialog.setIndeterminate(true)
            // Neither Back nor a touch outside closes the dialog; only hideProgress does.
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            showAlert(
                mContext,
                mContext.getResources().getString(R.string.nperror_occured),
                R.drawable.nperror
            )
        }
    }

    open fun hideProgress() {
        // Dismissing only while the dialog is showing lets hideProgress run more than once after a
        // single showProgress.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }
    }

    /**
     * Writes the decoded image to <Pictures or files directory>/<app name>/<imgName>, replacing any
     * existing file. Only an extName ending in .jpg, .jpeg or .png gets image data; any other
     * extension leaves an empty file.
     */
    open fun saveBase64Image(base64Str: String, imgName: String, extName: String): File {
        var fOut: FileOutputStream? = null
        // Decoding happens before any file work. A malformed Base64 string therefore throws
        // IllegalArgumentException from Base64.decode before any folder or file is touched.
        var decodedBitmap = decodeBase64Bitmap(base64Str)
        val file: File
        // Only a fully mounted external storage selects the shared Pictures directory. Any other
        // state writes into the app's private files directory.
        file = if (isExternalStorageMounted()) {
            Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else {
            filesDir
        }
        val folder = File(file.absoluteFile.toString() + "/" + AppInfo.getAppName())
        if (!folder.exists()) {
            // mkdirs is tried a second time if the first attempt returns false, but the second
            // result is not checked. A folder that still does not exist shows up as a
            // FileNotFoundException when the stream opens below.
            if (!folder.mkdirs()) {
                folder.mkdirs()
            }
        }
        val file2 =
            File(file.absoluteFile.toString() + "/" + AppInfo.getAppName() + "/" + imgName)
        if (file2.exists()) {
            file2.delete()
        }
        // imgPath and file2 name the same path; one is built from folder and the other from the
        // base directory.
        val imgPath = folder.absolutePath + "/" + imgName
        // The stream is opened outside the try, so the finally closes it only when opening
        // succeeded.
        fOut = FileOutputStream(imgPath)
        try {
            if (extName.endsWith(".jpeg", true) || extName.endsWith(".jpg", true)) {
                // Quality 90 affects only JPEG output. PNG is lossless and ignores the quality
                // value.
                decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
            } else if (extName.endsWith(".png", true)) {
                decodedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut)
            }
            fOut.flush()
        } finally {
            fOut.close()
        }
        return file2
    }

    open fun isExternalStorageMounted(): Boolean {
        // Any state other than MEDIA_MOUNTED, including read-only media, counts as not mounted.
        val state = Environment.getExternalStorageState()
        return state == Environment.MEDIA_MOUNTED
    }

    open fun decodeBase64Bitmap(base64Str: String): Bitmap {
        // Base64.DEFAULT accepts line breaks inside the input, and invalid Base64 throws
        // IllegalArgumentException.
        val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
        // BitmapFactory returns null when the bytes are not a supported image format.
        return BitmapFactory
            .decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    fun buildSoapEnvelope(xmlRequest: String, operation: String): String {
        var message = ""

        try {
            // The inner request is URL-encoded as UTF-8, so its markup travels as text inside
            // sRequest. For example, "<WAREQ>" becomes "%3CWAREQ%3E" and a space becomes "+".
            val wareq = URLEncoder.encode(xmlRequest, "utf-8")
            // The values from AppInfo go into the header exactly as returned, with no XML
            // escaping.
            val soapHeader = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                    + "<soap:Header><NTAWLASoapHeader xmlns=\"http://tempuri.org/\">" + "<SessionID>"
                    + AppInfo.getSessionId() + "</SessionID>" + "<AccessKey>" + AppInfo.getAccessKey()
                    + "</AccessKey>" + "<Latitude>" + AppInfo.getLatitude() + "</Latitude>"
                    + "<Longitude>" + AppInfo.getLongitude() + "</Longitude>"
                    + "</NTAWLASoapHeader></soap:Header>")
            // operation is used as the element name of the body, and its child sRequest holds the
            // encoded request.
            val soapBody = ("<soap:Body>" + "<" + operation + " xmlns=\"http://tempuri.org/\">"
                    + "<sRequest>" + wareq + "</sRequest>" + "</" + operation + ">"
                    + "</soap:Body>" + "</soap:Envelope>")
            message = soapHeader + soapBody
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return message
    }

    fun callService(
        wareqFields: String, operation: String, url: String,
        context: Context, callback: ResponseCallback
    ) {
        try {
            // NPWA_GetServiceLogo runs without the progress dialog. Every hideProgress call below
            // checks the same name, so shows and hides stay paired.
            if (operation != "NPWA_GetServiceLogo") {
                showProgress(context)
            }
            // Callers pass only the inner elements, and the WAREQ wrapper is added here.
            // sendRequest, by contrast, expects the wrapper to be present already.
            val wareq = "<WAREQ>$wareqFields</WAREQ>"
            val request = buildSoapEnvelope(wareq, operation)
            if (operation == "NPWA_UBBillVerify") {
                // Bill verification gets its own client with 120-second connect, read and write
                // timeouts. Every other operation keeps the networking library's default client.
                val httpClientBuilder =
                    OkHttpClient()
                        .newBuilder()
                httpClientBuilder.connectTimeout(120L, TimeUnit.SECONDS)
                httpClientBuilder.readTimeout(120L, TimeUnit.SECONDS)
                httpClientBuilder.writeTimeout(120L, TimeUnit.SECONDS)
                httpClient = httpClientBuilder.build()
            }
            val loadData = (AndroidNetworking.b(
                AppInfo.getBaseUrl() + url
            ))
            loadData.w("application/soap+xml")
            // Kotlin's toByteArray defaults to UTF-8, which matches the encoding declared in the
            // envelope.
            loadData.addByteBody(request.toByteArray())
            loadData.z(operation)
            loadData.setPriority(Priority.HIGH)
            if (operation == "NPWA_UBBillVerify") {
                loadData.setOkHttpClient(httpClient)
            }
            loadData.v()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(reposnse: String) {
                        // An empty body hides the progress dialog and shows the error, as a failed
                        // request does; the callback does not run.
                        if (reposnse.length === 0) {
                            if (operation != "NPWA_GetServiceLogo") {
                                hideProgress()
                            }
                            showAlert(context, resources.getString(R.string.nperror_occured), R.drawable.nperror)
                            return
                        }

                        try {
                            var output = reposnse
                            // The JSON is cut from the first "{" to the last "}" of the reply,
                            // which drops the surrounding SOAP markup. If the reply has no braces,
                            // substring throws and the catch shows the generic error.
                            val index1 = output.indexOf("{")
                            val index2 = output.lastIndexOf("}")
                            output = output.substring(index1, index2 + 1)
                            var wares = JSONObject(output)
                            // Only the WARESP object is kept. A reply without it throws and also
                            // ends in the catch.
                            wares = wares.getJSONObject("WARESP")

                            // Progress is hidden before the result is handled, so any screen or
                            // alert the callback opens does not sit under the spinner.
                            if (operation != "NPWA_GetServiceLogo") {
                                hideProgress()
                            }

                            // STCODE 2 closes this screen and returns STMSG to the caller as the
                            // "msg" extra with RESULT_OK; the callback is not called. Every other
                            // code, including error codes, goes to the callback, which must check
                            // STCODE itself.
                            if (wares.getInt("STCODE") === 2) {
                                message = wares.getString("STMSG")
                                val in1 = Intent()
                                in1.putExtra("msg", message)
                                setResult(RESULT_OK, in1)
                                finish()
                            } else {
                                callback.onResponse(wares)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            if (operation != "NPWA_GetServiceLogo") {
                                hideProgress()
                            }
                            showAlert(context, resources.getString(R.string.nperror_occured), R.drawable.nperror)
                        }
                    }

                    // A failed request hides the dialog and shows an alert, and the callback is
                    // not called.
                    override fun onError(error: ANError) {
                        if (operation != "NPWA_GetServiceLogo") {
                            hideProgress()
                        }
                        showAlert(context, error.c() + " ", R.drawable.nperror)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a whole <WAREQ> fragment like callService, with the progress dialog shown, and hands
     * the whole reply object (holding MRRESP) to the callback, which hides the progress.
     */
    fun sendRequest(
        xmlRequest: String, operation: String, url: String,
        context: Context, callback: ResponseCallback
    ) {
        // Unlike callService, this always shows the dialog and gives no operation a longer
        // timeout.
        showProgress(context)
        val request = buildSoapEnvelope(xmlRequest, operation)
        val loadData = AndroidNetworking.b(AppInfo.getBaseUrl() + url)
        loadData.w("application/soap+xml")
        loadData.addByteBody(request.toByteArray())
        loadData.z(operation)
        loadData.setPriority(Priority.HIGH)
        loadData.v().getAsString(object : StringRequestListener {
            override fun onResponse(response: String) {
                try {
                    // This uses the same brace slicing as callService. The whole object is passed
                    // on, with no WARESP unwrapping and no STCODE check.
                    val output = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)
                    callback.onResponse(JSONObject(output))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Progress is hidden here only when parsing fails; on success the callback is
                    // responsible for hiding it.
                    hideProgress()
                    showAlert(context, resources.getString(R.string.nperror_occured), R.drawable.nperror)
                }
            }

            override fun onError(error: ANError) {
                hideProgress()
                showAlert(context, error.c() + " ", R.drawable.nperror)
            }
        })
    }

    open fun showAlert(context: Context, message: String, icon: Int) {
        try {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setMessage(message)
                .setTitle(AppInfo.getAppName())
                .setIcon(icon)
                .setCancelable(false)
                .setPositiveButton(
                    "Ok"
                ) { dialog, which ->
                    dismissDialog(
                        dialog,
                        which
                    )
                }
            alertDialog.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: NullPointerException) {
            e.printStackTrace()
            throw NullPointerException()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            throw IllegalStateException()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    fun ignoreInputOne(successMessage: String) {
    }

    fun ignoreInputTwo(errorMessage: String) {
    }

    fun ignoreInputThree(errorCode: String) {
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
