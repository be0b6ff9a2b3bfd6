/*
 * Shows and saves an agent's profile and KYC images, talking to a remote service through
 * callService. onCreate builds a map from state label to state ID for the spinner, asks for
 * storage permissions, fetches the current profile and wires the KYC and save buttons.
 * handleProfileResponse fills the form from that fetch and locks it when the KYC status is "1".
 * The KYC dialog binds four shared ImageView fields, and each tap runs a chooser that sets
 * pickerType before pickImage opens a camera or gallery picker. The picker callback shows a scaled
 * preview, stores a compressed Base64 copy of the full image and clears that copy if a size
 * estimate reaches 200. The save button sends the edited text fields and the four Base64 fields as
 * one tagged request, and any permission result triggers a read of the last known location.
 */
package com.nornenix

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Criteria
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nornenix.BeansLib.AppInfo
import com.nornenix.adpter.StateListAdapter
import com.nornenix.interface_.ResponseCallback
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.ceil

/**
 * The activity keeps all form values, picked bitmaps and their Base64 encodings in instance
 * fields, so the KYC dialog, the image pickers and the save button share state only through this
 * object.
 */
class NPEditeProfile : MainActivity() {

    /**
     * Reads the last cached fix instead of requesting live updates, and does nothing unless both
     * fine and coarse location are granted; being private, it is reached only from
     * onRequestPermissionsResult.
     */
    private fun requestLastLocation() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            val criteria = Criteria()

            // Coarse accuracy and isCostAllowed = false narrow the provider choice to ones that do
            // not need paid data.
            criteria.accuracy = Criteria.ACCURACY_COARSE
            criteria.isCostAllowed = false
            // With enabledOnly set to false, getBestProvider can return a provider that is
            // switched off, so the lookup below may find no cached location even with both
            // permissions granted.
            val bestProvider = locationManager.getBestProvider(criteria, false)

            // getLastKnownLocation returns only a cached fix and never waits for a new one, so
            // null is a normal outcome.
            val lastKnownLocations = locationManager.getLastKnownLocation(bestProvider!!)
            // On null, only the requestedPermissions field is changed; no request is made and
            // nothing is forwarded.
            if (lastKnownLocations == null) {
                //handle location is null
                requestedPermissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            } else {
                //handle location not null
                val latitude = lastKnownLocations.latitude
                val langitude = lastKnownLocations.longitude
                val accuracy = lastKnownLocations.accuracy
                // The values become text through string concatenation, e.g. latitude 12.9716
                // becomes "12.9716"; latitude goes to ignoreInputTwo, longitude to
                // ignoreInputThree and accuracy, in metres, to ignoreInputOne.
                ignoreInputTwo("" + latitude)
                ignoreInputThree("" + langitude)
                ignoreInputOne("" + accuracy)
            }
        }
    }

    /**
     * Every permission result, whatever its request code or grant outcome, leads to the same
     * location read; this covers the storage request from onCreate, the camera request from
     * pickImage and the chooser requests, which all use code 1. The picker is not reopened here,
     * so after granting, the user must tap the image again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // requestLastLocation rechecks both location permissions itself, so a denial here just
        // ends in no action.
        requestLastLocation()
    }

    private var lastName: String? = null
    /**
     * Bound to views inside the KYC dialog by showKycDialog each time it opens; picker callbacks
     * write previews into whichever dialog was opened last, and reading these before the first
     * dialog opens throws UninitializedPropertyAccessException.
     */
    lateinit var panImageView: ImageView
    lateinit var aadhaarBackImageView: ImageView
    lateinit var aadhaarFrontImageView: ImageView
    lateinit var shopImageView: ImageView
    /**
     * Maps each state label shown in the spinner to its ID from the parallel npstateID array;
     * filled once in onCreate and read by the save handler.
     */
    private lateinit var stateCodeMap: HashMap<String, String>
    private lateinit var stateSpinner: Spinner

    /**
     * Holds the last permission array built by pickImage or requestLastLocation; pickImage reads
     * it straight after assigning it.
     */
    private var requestedPermissions: Array<String>? = null
    /**
     * Scaled preview copies of the picked images, longest side 200 px, kept so a reopened KYC
     * dialog can show them again; the upload uses the matching Base64 fields, not these bitmaps.
     */
    var panBitmap: Bitmap? = null
    var aadhaarFrontBitmap: Bitmap? = null
    var aadhaarBackBitmap: Bitmap? = null
    var shopBitmap: Bitmap? = null
    /**
     * Form values: some come from the profile response and some from the EditTexts on save; city
     * and stateId are only ever set from the response.
     */
    private var firstName: String = ""
    private var agentName: String = ""

    private var address: String = ""
    /**
     * kycStatus "1" locks the form in handleProfileResponse, and kycStatusMessage is the text
     * shown in that alert.
     */
    private var kycStatus: String = ""
    private var kycStatusMessage: String = ""
    private var aadhaarNumber: String = ""
    private var panNumber: String = ""
    private var pinCode: String = ""
    private var agentCode: String = ""
    private var mobileNumber: String = ""
    private var fullAddress: String = ""
    private var stateId: String = ""
    private var city: String = ""

    /**
     * Set by one of the four choosers just before pickImage runs; pickImage uses it to decide
     * which preview view and which Base64 field a picked image updates, and does nothing for any
     * other value.
     */
    private var pickerType: String = ""

    fun setFrontImageType(type: String) {
    }

    fun setAadhaarBackImageType(type: String) {
    }

    fun setPanImageType(type: String) {
    }

    fun setShopImageType(type: String) {
    }


    /**
     * Builds the screen in a fixed order: theme colour, state map and spinner, storage permission
     * request, profile fetch, then the button listeners. handleProfileResponse uses stateSpinner,
     * which is assigned before callService is made.
     */
    @SuppressLint("QueryPermissionsNeeded")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_npediteprofile)

        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // text it cannot parse; the resulting single colour becomes the action bar background.
        val c: Int = Color.parseColor(AppInfo.getThemeColor())
        val colorDrawable: ColorDrawable = ColorDrawable(c)
        val actionBar: ActionBar? = getSupportActionBar()
        actionBar!!.setBackgroundDrawable(colorDrawable)


        // The two arrays are parallel: position i of npstateOption is a label and position i of
        // npstateID is its ID, so both must keep the same order and length.
        val stateOptionArray = resources.getStringArray(R.array.npstateOption)
        val stateIDArray = resources.getStringArray(R.array.npstateID)


        stateCodeMap = HashMap()

        stateSpinner = findViewById(R.id.sp_npState)

        // The spinner gets its own mutable copy of the labels, separate from the resource array.
        val spinnerItems: MutableList<String> = ArrayList(
            stateOptionArray.toMutableList()
        )

        // Example: labels ["A","B"] with IDs ["10","11"] give {"A"→"10","B"→"11"}. A repeated
        // label keeps the ID of its last occurrence, and an ID array shorter than the label array
        // throws ArrayIndexOutOfBoundsException here.
        var i = 0
        val n: Int = stateOptionArray.size
        while (i < n) {
            stateCodeMap[stateOptionArray[i]] = stateIDArray[i]
            i++
        }


        // Holds only the two storage permissions; request code 1 is shared with every other
        // permission request in this class.
        val storageAndLocationPermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )


        // If either is missing, the system prompt appears and onCreate carries on; the answer
        // arrives in onRequestPermissionsResult, which only performs the location read.
        if (!checkPermissions(this, storageAndLocationPermissions)) {
            ActivityCompat.requestPermissions(
                this,
                storageAndLocationPermissions,
                STORAGE_AND_LOCATION_PERMISSION_REQUEST
            )
        }


        val stateAdapter = StateListAdapter(
            this@NPEditeProfile, R.layout.np_listview_raw, R.id.desc, spinnerItems
        )




        stateSpinner.adapter = stateAdapter


        // Fetches the current agent profile. The arguments are the tagged request body, the
        // operation name, the service file, the context and the callback, and the reply JSON is
        // passed to handleProfileResponse.
        try {
            callService(
                "<REQTYPE>NPWAGAI</REQTYPE>",
                "NPWA_GetAgentInfo",
                "AppService.asmx",
                this,
                object : ResponseCallback {
                    override fun onResponse(c: JSONObject) {
                        // The super call runs the interface's default onResponse body before this
                        // activity handles the reply.
                        super.onResponse(c)
                        handleProfileResponse(c)


                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The KYC button opens a fresh image dialog on each tap; it is hidden once the profile
        // reports KYC status "1".
        findViewById<Button>(R.id.npbtn_kyc)
            .setOnClickListener {
                showKycDialog()
            }

        // Save handler: reads the EditTexts into the fields and checks first name, then address. A
        // failed check shows an alert, focuses that field and returns without sending anything.
        findViewById<Button>(R.id.btn_npeditpro).setOnClickListener {
            firstName = findViewById<EditText>(R.id.npeditpro_fname).text.toString()
            agentName = findViewById<EditText>(R.id.npeditpro_agentname).text.toString()
            lastName = findViewById<EditText>(R.id.npeditpro_lname).text.toString()
            address = findViewById<EditText>(R.id.npeditpro_address1).text.toString()

            aadhaarNumber = findViewById<EditText>(R.id.edt_npaadharno).text.toString()
            panNumber = findViewById<EditText>(R.id.edt_nppancard).text.toString()
            pinCode = findViewById<EditText>(R.id.edt_nppincode).text.toString()

            // Only emptiness is checked, so a value made of spaces passes; PAN, Aadhaar and pin
            // code are sent without any check.
            if (firstName.isEmpty()) {
                showAlert(
                    this@NPEditeProfile,
                    resources.getString(R.string.plsenterfname),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npeditpro_fname).requestFocus()
                return@setOnClickListener
            }

            if (address.isEmpty()) {
                showAlert(
                    this@NPEditeProfile,
                    resources.getString(R.string.plsenteradres),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npeditpro_address1).requestFocus()
                return@setOnClickListener
            }

            // The spinner is looked up again by id; it is the same view that stateSpinner holds.
            val spinner = findViewById<Spinner>(R.id.sp_npState)
            val selectedOption = spinner.selectedItem.toString()
            // Turns the selected label into its ID. If the label were not in the map, stateCode
            // would be null and concatenation would put the text "null" into STTID.
            val stateCode = stateCodeMap[selectedOption]

            try {

                // Each text value passes through escapeXml so that &, < and > cannot break the
                // tags, e.g. address "A & B" is sent as "A &amp; B". stateCode and the Base64
                // strings are inserted as they are, since Base64 text holds no such characters. An
                // image tag stays empty when nothing was picked or the image was rejected for
                // size.
                callService(
                    "<REQTYPE>NPWAUAI</REQTYPE>" +
                            "<AGTNM>" + escapeXml(agentName) + "</AGTNM>" +
                            "<ADD>" + escapeXml(address) + "</ADD>" +
                            "<STTID>" + stateCode + "</STTID>" +
                            "<CITY>" + escapeXml(city) + "</CITY>" +
                            "<PINCD>" + escapeXml(pinCode) + "</PINCD>" +
                            "<PANNO>" + escapeXml(panNumber) + "</PANNO>" +
                            "<ADRNO>" + escapeXml(aadhaarNumber) + "</ADRNO>" +

                            "<PANIF>" + panBase64 + "</PANIF>" +
                            "<ADRFRTIF>" + aadhaarFrontBase64 + "</ADRFRTIF>" +
                            "<ADRBCKIF>" + aadhaarBackBase64 + "</ADRBCKIF>" +
                            "<SHPIF>" + shopBase64 + "</SHPIF>",
                    "NPWA_UpdateAgentInfo",
                    "AppService.asmx",
                    this@NPEditeProfile,
                    object : ResponseCallback {
                    override fun onResponse(c: JSONObject) {
                    super.onResponse(c)
                    // A success reply shows a blocking dialog and then leaves for the home page; a
                    // failure shows the server message.
                    handleUpdateResponse(c)
                    }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Escapes XML markup characters in values placed into the request
    private fun escapeXml(value: String?): String =
        value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Keeps the aspect ratio and makes the longer side newWidth pixels. With 200: 400×200 (ratio
     * 2.0) becomes 200×100, 200×400 (ratio 0.5) becomes 100×200, and a square 300×300 takes the
     * else branch and becomes 200×200. The truncating toInt can give 0 for extreme ratios, such as
     * 1000×1, and createScaledBitmap throws IllegalArgumentException for a zero size.
     */
    fun scaleBitmap(bitmap: Bitmap, newWidth: Int): Bitmap {
        val aspectRatio: Float = bitmap.width / bitmap.height.toFloat()
        var width = newWidth
        val newHeight = if (aspectRatio > 1) { // Landscape
            (newWidth / aspectRatio).toInt()
        } else { // Portrait or square
            // In the portrait-or-square branch the width shrinks and the height stays at newWidth.
            width = (newWidth * aspectRatio).toInt()
            newWidth
        }
        // The true argument turns on filtering for smoother downscaling.
        return Bitmap.createScaledBitmap(bitmap, width, newHeight, true)
    }

    /**
     * Compresses the bitmap into memory and returns it as Base64 text. Base64.DEFAULT wraps the
     * output with a newline every 76 characters, and those newlines count toward the length used
     * in the size checks. With PNG the quality argument has no effect, because PNG compression is
     * lossless.
     */
    fun encodeBitmap(bitmap: Bitmap, format: CompressFormat, quality: Int): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(format, quality, byteArrayOutputStream)
        val imageBytes: ByteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    companion object {
        /**
         * Request code 1, the same value used as a literal in pickImage and the chooser calls, so
         * results from different requests cannot be told apart by code.
         */
        private const val STORAGE_AND_LOCATION_PERMISSION_REQUEST = 1
    }

    /**
     * Returns false at the first permission that is not granted, otherwise true. An empty array
     * gives true, and below Lollipop the check is skipped, so the result is always true.
     */
    private fun checkPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }


    /**
     * Sets the view's size directly in pixels, 350×200 at every call here. FIT_XY stretches the
     * bitmap to that box without keeping its ratio, so a 200×100 preview is drawn at 350×200.
     */
    private fun setImageSize(width: Int, height: Int, imageView: ImageView) {
        imageView.layoutParams.height = height
        imageView.layoutParams.width = width
        imageView.scaleType = ImageView.ScaleType.FIT_XY
    }

    /**
     * Base64 of the full-size compressed images, where "" means no image was picked or the image
     * was rejected by the size check. They outlive the KYC dialog and are read only by the save
     * handler.
     */
    var panBase64: String = ""
    var aadhaarFrontBase64: String = ""
    var aadhaarBackBase64: String = ""
    var shopBase64: String = ""

    /**
     * type is the chooser index: 0 ("Camera") takes the first branch and any other value takes the
     * gallery branch. Both branches build an ImagePicker for the current pickerType with the same
     * listener logic; only the second constructor argument differs, 1 in the camera branch and 0
     * in the gallery branch.
     */
    private fun pickImage(type: Int) {
        try {
            if (type == 0) { // Camera
                // The camera branch also needs the CAMERA permission, which the chooser's storage
                // check does not cover.
                requestedPermissions = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (!checkPermissions(this, requestedPermissions!!)) {
                    // When a permission is missing, only the prompt is shown and no picker opens.
                    // The grant result does not resume the pick, so the user has to choose Camera
                    // again.
                    ActivityCompat.requestPermissions(this, requestedPermissions!!, 1)
                } else {
                    // pickerType was set by the chooser just before this call; an unrecognised
                    // value matches no branch and nothing happens.
                    when (pickerType) {
                        "pancard" -> {
                            try {

                                // Everything this callback computes goes to the pan fields:
                                // panBitmap and panImageView for the preview, panBase64 for the
                                // upload.
                                val imagePickerPan = ImagePicker(this@NPEditeProfile, 1)
                                imagePickerPan.setImageListener(object :
                                    ImagePicker.ImagePickerListener {
                                    override fun onImagePicked(imageUri: Uri) {
                                        val imagePath = imageUri.toString()

                                        // The check is on the URI text, so it passes only when
                                        // that text ends in lower-case .jpg, .jpeg or .png; a URI
                                        // with no file suffix, or one ending in ".JPG", gets this
                                        // alert.
                                        if (!(imagePath.endsWith(".jpg") ||
                                                    imagePath.endsWith(".jpeg") ||
                                                    imagePath.endsWith(".png"))
                                        ) {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                            return
                                        }

                                        try {
                                            // openInputStream throws FileNotFoundException for a
                                            // URI it cannot open, which the catch below logs; use
                                            // closes the stream after decoding.
                                            val inputStream =
                                                contentResolver.openInputStream(imageUri)
                                            // decodeStream returns null for data it cannot decode,
                                            // and a null stream also leaves originalBitmap null;
                                            // the !! below requires a decoded bitmap.
                                            val originalBitmap =
                                                inputStream?.use { BitmapFactory.decodeStream(it) }

                                            // The 200-pixel copy serves only the preview and later
                                            // dialogs; the original, unscaled bitmap is what gets
                                            // encoded below.
                                            val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                            panBitmap = scaledBitmap
                                            panImageView.setImageBitmap(panBitmap)

                                            // The format follows the URI suffix: ".png" stays PNG,
                                            // while ".jpg" and ".jpeg" both use JPEG at quality
                                            // 40.
                                            if (imagePath.endsWith(".png")) {
                                                setPanImageType("png")
                                                panBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.PNG, 40
                                                )
                                            } else {
                                                setPanImageType("jpg")
                                                panBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.JPEG, 40
                                                )
                                            }

                                            // Size estimate from the Base64 length L: ceil(L/3)×4,
                                            // times the fixed factor, divided by 1000, then
                                            // compared with 200. For example, L = 240000 gives
                                            // 320000 and about 179.997, which is accepted; L =
                                            // 300000 gives 400000 and about 224.996, which is
                                            // rejected.
                                            val decodedSize = ceil(
                                                panBase64.length.toDouble() /
                                                        3
                                            ) * 4
                                            val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000
                                            if (decodedSizeKb < 200) {
                                                // Accepted images get the 350×200 preview box.
                                                setImageSize(350, 200, panImageView)
                                            } else {
                                                showAlert(
                                                    this@NPEditeProfile,
                                                    "Pan image size should not more than 200 kb ",
                                                    R.drawable.nperror
                                                )
                                                // A rejection clears only the Base64 string and the
                                                // type; panBitmap and the preview keep the rejected
                                                // image, and a reopened dialog shows it too.
                                                panBase64 = ""
                                                setPanImageType("")
                                            }
                                        } catch (e: FileNotFoundException) {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                                // The file name, title, colour and an empty cancel callback are
                                // set after the listener and before show(); cancelling leaves all
                                // pan fields unchanged.
                                imagePickerPan.setFileName("PancardCard")
                                imagePickerPan.setTitle(resources.getString(R.string.app_name))
                                imagePickerPan.setColor(Color.CYAN)
                                imagePickerPan.setCancelCallback(object :
                                    ImagePicker.ImagePickerCancelCallback {
                                    override fun onCancel() {
                                    }
                                })
                                imagePickerPan.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Errors while building or showing the picker are logged and
                                // reported with the exception message, or with the generic text
                                // when the message is null.
                                showAlert(
                                    this@NPEditeProfile, e.message ?: getString(R.string.nperror_occured), R.drawable.nperror
                                )
                            }
                        }

                        "aadhar" -> {
                            try {
                                // Same flow as the pan case, writing to aadhaarFrontBitmap,
                                // aadhaarFrontImageView and aadhaarFrontBase64 under the file name
                                // "AadharCard", except that picker errors always show the generic
                                // text.
                                val imagePickerAdharFront = ImagePicker(this@NPEditeProfile, 1)
                                imagePickerAdharFront.setImageListener(object :
                                    ImagePicker.ImagePickerListener {

                                    override fun onImagePicked(imageUri: Uri) {
                                        val imagePath = imageUri.toString()

                                        if (!(imagePath.endsWith(".jpg") ||
                                                    imagePath.endsWith(".jpeg") ||
                                                    imagePath.endsWith(".png"))
                                        ) {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                            return
                                        }

                                        try {
                                            val inputStream =
                                                contentResolver.openInputStream(imageUri)
                                            val originalBitmap =
                                                inputStream?.use { BitmapFactory.decodeStream(it) }

                                            val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                            aadhaarFrontBitmap = scaledBitmap
                                            aadhaarFrontImageView.setImageBitmap(
                                                aadhaarFrontBitmap
                                            )

                                            if (imagePath.endsWith(".png")) {
                                                setFrontImageType("png")
                                                aadhaarFrontBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.PNG, 40
                                                )
                                            } else {
                                                setFrontImageType("jpg")
                                                aadhaarFrontBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.JPEG, 40
                                                )
                                            }

                                            // The field is copied into a local only for the length
                                            // calculation; the estimate matches the pan case.
                                            val base64 = aadhaarFrontBase64
                                            val decodedSize = ceil(
                                                base64.length.toDouble() /
                                                        3
                                            ) * 4
                                            val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000

                                            if (decodedSizeKb < 200) {
                                                setImageSize(350, 200, aadhaarFrontImageView)
                                            } else {
                                                showAlert(
                                                    this@NPEditeProfile,
                                                    "Aadhaar front image size should not more than 200 kb ",
                                                    R.drawable.nperror
                                                )
                                                // As with pan, only the Base64 string and the type
                                                // are reset on rejection.
                                                aadhaarFrontBase64 = ""
                                                setFrontImageType("")
                                            }
                                        } catch (e: FileNotFoundException) {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                                imagePickerAdharFront.setFileName("AadharCard")
                                imagePickerAdharFront.setTitle(resources.getString(R.string.app_name))
                                imagePickerAdharFront.setColor(Color.CYAN)
                                imagePickerAdharFront.setCancelCallback(object :
                                    ImagePicker.ImagePickerCancelCallback {
                                    override fun onCancel() {
                                    }
                                })
                                imagePickerAdharFront.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showAlert(
                                    this@NPEditeProfile,
                                    resources.getString(R.string.nperror_occured),
                                    R.drawable.nperror
                                )
                            }
                        }

                        "aadharback" -> {

                            try {
                                // Same flow for the back side, writing to aadhaarBackBitmap,
                                // aadhaarBackImageView and aadhaarBackBase64 under the file name
                                // "AadharBackCard".
                                val imagePickerAdharBack = ImagePicker(this@NPEditeProfile, 1)

                                imagePickerAdharBack.setImageListener(object :
                                    ImagePicker.ImagePickerListener {
                                    override fun onImagePicked(imageUri: Uri) {
                                        val imagePath = imageUri.toString()

                                        if (!(imagePath.endsWith(".jpg") ||
                                                    imagePath.endsWith(".jpeg") ||
                                                    imagePath.endsWith(".png"))
                                        ) {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                            return
                                        }

                                        try {
                                            val inputStream =
                                                contentResolver.openInputStream(imageUri)
                                            val originalBitmap =
                                                inputStream?.use { BitmapFactory.decodeStream(it) }

                                            val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                            aadhaarBackBitmap = scaledBitmap
                                            aadhaarBackImageView.setImageBitmap(aadhaarBackBitmap)

                                            if (imagePath.endsWith(".png")) {
                                                setAadhaarBackImageType("png")
                                                aadhaarBackBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.PNG, 40
                                                )
                                            } else {
                                                setAadhaarBackImageType("jpg")
                                                aadhaarBackBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.JPEG, 40
                                                )
                                            }

                                            val decodedSize = ceil(
                                                aadhaarBackBase64.length.toDouble() /
                                                        3
                                            ) * 4
                                            val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000
                                            if (decodedSizeKb < 200) {
                                                setImageSize(350, 200, aadhaarBackImageView)
                                            } else {
                                                showAlert(
                                                    this@NPEditeProfile,
                                                    "Aadhaar back image size should not more than 200 kb ",
                                                    R.drawable.nperror
                                                )
                                                aadhaarBackBase64 = ""
                                                setAadhaarBackImageType("")
                                            }
                                        } catch (e: FileNotFoundException) {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                                imagePickerAdharBack.setFileName("AadharBackCard")
                                imagePickerAdharBack.setTitle(resources.getString(R.string.app_name))
                                imagePickerAdharBack.setColor(Color.CYAN)
                                imagePickerAdharBack.setCancelCallback(object :
                                    ImagePicker.ImagePickerCancelCallback {
                                    override fun onCancel() {
                                    }
                                })
                                imagePickerAdharBack.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showAlert(
                                    this@NPEditeProfile,
                                    resources.getString(R.string.nperror_occured),
                                    R.drawable.nperror
                                )
                            }
                        }

                        "shop" -> {
                            try {
                                // Same flow for the shop photo, writing to shopBitmap,
                                // shopImageView and shopBase64 under the file name "ShopImage".
                                val imagePickerShop = ImagePicker(this@NPEditeProfile, 1)

                                imagePickerShop.setImageListener(object :
                                    ImagePicker.ImagePickerListener {
                                    override fun onImagePicked(imageUri: Uri) {
                                        val imagePath = imageUri.toString()

                                        if (!(imagePath.endsWith(".jpg") ||
                                                    imagePath.endsWith(".jpeg") ||
                                                    imagePath.endsWith(".png"))
                                        ) {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                            return
                                        }

                                        try {
                                            val inputStream =
                                                contentResolver.openInputStream(imageUri)
                                            val originalBitmap =
                                                inputStream?.use { BitmapFactory.decodeStream(it) }

                                            val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                            shopBitmap = scaledBitmap
                                            shopImageView.setImageBitmap(shopBitmap)

                                            if (imagePath.endsWith(".png")) {
                                                setShopImageType("png")
                                                shopBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.PNG, 40
                                                )
                                            } else {
                                                setShopImageType("jpg")
                                                shopBase64 = encodeBitmap(
                                                    originalBitmap, CompressFormat.JPEG, 40
                                                )
                                            }

                                            val decodedSize = ceil(
                                                shopBase64.length.toDouble() /
                                                        3
                                            ) * 4
                                            val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000
                                            if (decodedSizeKb < 200) {
                                                setImageSize(350, 200, shopImageView)
                                            } else {
                                                showAlert(
                                                    this@NPEditeProfile,
                                                    "Shop image size should not more than 200 kb ",
                                                    R.drawable.nperror
                                                )
                                                shopBase64 = ""
                                                setShopImageType("")
                                            }
                                        } catch (e: FileNotFoundException) {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                                imagePickerShop.setFileName("ShopImage")
                                imagePickerShop.setTitle(resources.getString(R.string.app_name))
                                imagePickerShop.setColor(Color.CYAN)
                                imagePickerShop.setCancelCallback(object :
                                    ImagePicker.ImagePickerCancelCallback {
                                    override fun onCancel() {
                                    }
                                })
                                imagePickerShop.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showAlert(
                                    this@NPEditeProfile,
                                    resources.getString(R.string.nperror_occured),
                                    R.drawable.nperror
                                )
                            }
                        }
                    }
                }
            } else { // Gallery or other options

                // Gallery branch: no permission is checked here beyond the storage check the
                // chooser already made. The four cases mirror the camera ones, with 0 as the
                // picker's second argument.
                when (pickerType) {
                    "pancard" -> {
                        try {

                            // The listener is the same as in the camera pan case: suffix check,
                            // 200-pixel preview, full-size encode at quality 40, then the size
                            // estimate.
                            val imagePickerPan = ImagePicker(this@NPEditeProfile, 0)
                            imagePickerPan.setImageListener(object :
                                ImagePicker.ImagePickerListener {
                                override fun onImagePicked(imageUri: Uri) {
                                    val imagePath = imageUri.toString()

                                    if (!(imagePath.endsWith(".jpg") ||
                                                imagePath.endsWith(".jpeg") ||
                                                imagePath.endsWith(".png"))
                                    ) {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                        return
                                    }

                                    try {
                                        val inputStream = contentResolver.openInputStream(imageUri)
                                        val originalBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }

                                        val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                        panBitmap = scaledBitmap
                                        panImageView.setImageBitmap(panBitmap)

                                        if (imagePath.endsWith(".png")) {
                                            setPanImageType("png")
                                            panBase64 =
                                                encodeBitmap(originalBitmap, CompressFormat.PNG, 40)
                                        } else {
                                            setPanImageType("jpg")
                                            panBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.JPEG, 40
                                            )
                                        }



                                        // Same estimate as above: a 120000-character string gives
                                        // ceil(40000)×4 = 160000 and about 89.998 after the
                                        // factor, so it is accepted.
                                        val decodedSize = ceil(
                                            panBase64.length.toDouble() / 3
                                        ) * 4
                                        val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000
                                        if (decodedSizeKb < 200) {
                                            setImageSize(350, 200, panImageView)
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Pan image size should not more than 200 kb ",
                                                R.drawable.nperror
                                            )
                                            panBase64 = ""
                                            setPanImageType("")
                                        }
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                            imagePickerPan.setFileName("PancardCard")
                            imagePickerPan.setTitle(resources.getString(R.string.app_name))
                            imagePickerPan.setColor(Color.CYAN)
                            imagePickerPan.setCancelCallback(object :
                                ImagePicker.ImagePickerCancelCallback {
                                override fun onCancel() {
                                }
                            })
                            imagePickerPan.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile, e.message ?: getString(R.string.nperror_occured), R.drawable.nperror
                            )
                        }
                    }

                    "aadhar" -> {
                        try {
                            // Front-side gallery pick, using the front fields and the "AadharCard"
                            // file name as in the camera branch.
                            val imagePickerAdharFront = ImagePicker(this@NPEditeProfile, 0)
                            imagePickerAdharFront.setImageListener(object :
                                ImagePicker.ImagePickerListener {

                                override fun onImagePicked(imageUri: Uri) {
                                    val imagePath = imageUri.toString()

                                    if (!(imagePath.endsWith(".jpg") ||
                                                imagePath.endsWith(".jpeg") ||
                                                imagePath.endsWith(".png"))
                                    ) {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                        return
                                    }

                                    try {
                                        val inputStream = contentResolver.openInputStream(imageUri)
                                        val originalBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }

                                        val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                        aadhaarFrontBitmap = scaledBitmap
                                        aadhaarFrontImageView.setImageBitmap(aadhaarFrontBitmap)

                                        if (imagePath.endsWith(".png")) {
                                            setFrontImageType("png")
                                            aadhaarFrontBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.PNG, 40
                                            )
                                        } else {
                                            setFrontImageType("jpg")
                                            aadhaarFrontBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.JPEG, 40
                                            )
                                        }



                                        val base64 = aadhaarFrontBase64
                                        // Worked limit for this estimate: a 266670-character
                                        // string gives 88890×4 = 355560 and about 199.999, which
                                        // passes; 266671 characters give 88891×4 and just over
                                        // 200, which is rejected.
                                        val decodedSize = ceil(base64.length.toDouble() / 3) * 4
                                        val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000

                                        if (decodedSizeKb < 200) {
                                            setImageSize(350, 200, aadhaarFrontImageView)
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Aadhaar front image size should not more than 200 kb ",
                                                R.drawable.nperror
                                            )
                                            aadhaarFrontBase64 = ""
                                            setFrontImageType("")
                                        }
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                            imagePickerAdharFront.setFileName("AadharCard")
                            imagePickerAdharFront.setTitle(resources.getString(R.string.app_name))
                            imagePickerAdharFront.setColor(Color.CYAN)
                            imagePickerAdharFront.setCancelCallback(object :
                                ImagePicker.ImagePickerCancelCallback {
                                override fun onCancel() {
                                }
                            })
                            imagePickerAdharFront.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile,
                                resources.getString(R.string.nperror_occured),
                                R.drawable.nperror
                            )
                        }
                    }

                    "aadharback" -> {

                        try {
                            // Back-side gallery pick, using the aadhaarBack fields.
                            val imagePickerAdharBack = ImagePicker(this@NPEditeProfile, 0)

                            imagePickerAdharBack.setImageListener(object :
                                ImagePicker.ImagePickerListener {
                                override fun onImagePicked(imageUri: Uri) {
                                    val imagePath = imageUri.toString()

                                    if (!(imagePath.endsWith(".jpg") ||
                                                imagePath.endsWith(".jpeg") ||
                                                imagePath.endsWith(".png"))
                                    ) {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                        return
                                    }

                                    try {
                                        val inputStream = contentResolver.openInputStream(imageUri)
                                        val originalBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }

                                        val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                        aadhaarBackBitmap = scaledBitmap
                                        aadhaarBackImageView.setImageBitmap(aadhaarBackBitmap)

                                        if (imagePath.endsWith(".png")) {
                                            setAadhaarBackImageType("png")
                                            aadhaarBackBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.PNG, 40
                                            )
                                        } else {
                                            setAadhaarBackImageType("jpg")
                                            aadhaarBackBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.JPEG, 40
                                            )
                                        }

                                        // Same estimate and the same 200 limit as the other cases.
                                        val decodedSize = ceil(
                                            aadhaarBackBase64.length.toDouble() / 3
                                        ) * 4
                                        val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000
                                        if (decodedSizeKb < 200) {
                                            setImageSize(350, 200, aadhaarBackImageView)
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Aadhaar back image size should not more than 200 kb ",
                                                R.drawable.nperror
                                            )

                                            aadhaarBackBase64 = ""
                                            setAadhaarBackImageType("")
                                        }
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                            imagePickerAdharBack.setFileName("AadharBackCard")
                            imagePickerAdharBack.setTitle(resources.getString(R.string.app_name))
                            imagePickerAdharBack.setColor(Color.CYAN)
                            imagePickerAdharBack.setCancelCallback(object :
                                ImagePicker.ImagePickerCancelCallback {
                                override fun onCancel() {
                                }
                            })
                            imagePickerAdharBack.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile,
                                resources.getString(R.string.nperror_occured),
                                R.drawable.nperror
                            )
                        }
                    }

                    "shop" -> {
                        try {
                            // Shop gallery pick, using the shop fields.
                            val imagePickerShop = ImagePicker(this@NPEditeProfile, 0)

                            imagePickerShop.setImageListener(object :
                                ImagePicker.ImagePickerListener {
                                override fun onImagePicked(imageUri: Uri) {
                                    val imagePath = imageUri.toString()

                                    if (!(imagePath.endsWith(".jpg") ||
                                                imagePath.endsWith(".jpeg") ||
                                                imagePath.endsWith(".png"))
                                    ) {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                        return
                                    }

                                    try {
                                        val inputStream = contentResolver.openInputStream(imageUri)
                                        val originalBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }

                                        val scaledBitmap = scaleBitmap(originalBitmap!!, 200)
                                        shopBitmap = scaledBitmap
                                        shopImageView.setImageBitmap(shopBitmap)

                                        if (imagePath.endsWith(".png")) {
                                            setShopImageType("png")
                                            shopBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.PNG, 40
                                            )
                                        } else {
                                            setShopImageType("jpg")
                                            shopBase64 = encodeBitmap(
                                                originalBitmap,
                                                CompressFormat.JPEG, 40
                                            )
                                        }



                                        // Same estimate; a rejection resets shopBase64, so the
                                        // save request then sends an empty SHPIF element.
                                        val decodedSize = ceil(
                                            shopBase64.length.toDouble() / 3
                                        ) * 4
                                        val decodedSizeKb = (decodedSize * 0.5624896334383812) / 1000
                                        if (decodedSizeKb < 200) {
                                            setImageSize(350, 200, shopImageView)
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Shop image size should not more than 200 kb ",
                                                R.drawable.nperror
                                            )
                                            shopBase64 = ""
                                            setShopImageType("")
                                        }
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                            imagePickerShop.setFileName("ShopImage")
                            imagePickerShop.setTitle(resources.getString(R.string.app_name))
                            imagePickerShop.setColor(Color.CYAN)
                            imagePickerShop.setCancelCallback(object :
                                ImagePicker.ImagePickerCancelCallback {
                                override fun onCancel() {
                                }
                            })
                            imagePickerShop.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile,
                                resources.getString(R.string.nperror_occured),
                                R.drawable.nperror
                            )
                        }
                    }
                }

            }
        } catch (e: Exception) {
            // Only exceptions that escape the inner catches, such as those from building the
            // permission request, reach this catch; it logs them.
            e.printStackTrace()
        }

    }


    /**
     * After the inherited back handling, NPHomePage is started with the pull_in_left and
     * push_out_right transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val revchangepwd = Intent(this@NPEditeProfile, NPHomePage::class.java)

        startActivity(revchangepwd)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)


    }


    /**
     * Builds a new dialog on every call and rebinds the four lateinit ImageViews to its views, so
     * picker callbacks target the newest dialog; earlier picks are restored from the bitmap
     * fields. The submit button only dismisses, and the images stay in the Base64 fields until the
     * form's save button sends them.
     */
    @SuppressLint("MissingInflatedId")
    private fun showKycDialog() {
        val dialog = Dialog(this, R.style.NPDialogAnimation).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.np_kycupadte)
        }

        // These assignments initialize the lateinit view fields that pickImage writes to.
        panImageView = dialog.findViewById(R.id.proof_nppancard_image)
        aadhaarBackImageView = dialog.findViewById(R.id.proof_npaadhaarcardback_image)
        aadhaarFrontImageView = dialog.findViewById(R.id.proof_npaadhaarcard_image)
        shopImageView = dialog.findViewById(R.id.proof_npshop2_image)

        val updateButton = dialog.findViewById<Button>(R.id.btn_sumbit)

        // The storage permissions each chooser checks before it opens; missing ones are requested
        // with code 1, like every other request here.
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // A preview is restored only for images picked earlier; an empty slot keeps the layout's
        // own size and image.
        panBitmap?.let {
            panImageView.setImageBitmap(it)
            setImageSize(350, 200, panImageView)
        }

        aadhaarBackBitmap?.let {
            aadhaarBackImageView.setImageBitmap(it)
            setImageSize(350, 200, aadhaarBackImageView)
        }

        aadhaarFrontBitmap?.let {
            aadhaarFrontImageView.setImageBitmap(it)
            setImageSize(350, 200, aadhaarFrontImageView)
        }

        shopBitmap?.let {
            shopImageView.setImageBitmap(it)
            setImageSize(350, 200, shopImageView)
        }

        updateButton.setOnClickListener { dialog.dismiss() }

        // Each tap goes through a chooser that sets pickerType and then calls pickImage with the
        // chosen index.
        panImageView.setOnClickListener { showPanChooser(permissions, 1) }
        aadhaarFrontImageView.setOnClickListener { showAadhaarChooser(permissions, 1) }
        aadhaarBackImageView.setOnClickListener {
            showAadhaarBackChooser(
                permissions,
                1
            )
        }
        shopImageView.setOnClickListener { showShopChooser(permissions, 1) }

        dialog.show()
    }

    /**
     * If storage permissions are missing, it asks for them and returns, so the user must tap again
     * after granting. Otherwise it lists "Camera" (index 0) and "Image" (index 1) with nothing
     * preselected (-1); a choice closes the list and passes the index to pickImage.
     */
    private fun showPanChooser(permissions: Array<String>, requestCode: Int) {
        if (!checkPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode)
            return
        }

        val options = arrayOf<CharSequence>("Camera", "Image")
        AlertDialog.Builder(this)
            .setSingleChoiceItems(options, -1) { dialog, which ->
                dialog.dismiss()
                // pickerType must be set before pickImage runs, because pickImage reads it to pick
                // the target fields.
                pickerType = "pancard"
                pickImage(which)
            }
            .create()
            .show()
    }

    /**
     * Same as showPanChooser, but sets pickerType to "aadhar" for the front side.
     */
    private fun showAadhaarChooser(permissions: Array<String>, requestCode: Int) {
        if (!checkPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode)
            return
        }

        val options = arrayOf<CharSequence>("Camera", "Image")
        AlertDialog.Builder(this)
            .setSingleChoiceItems(options, -1) { dialog, which ->
                dialog.dismiss()
                pickerType = "aadhar"
                pickImage(which)
            }
            .create()
            .show()
    }

    /**
     * Same chooser for the back side, setting "aadharback".
     */
    private fun showAadhaarBackChooser(permissions: Array<String>, requestCode: Int) {
        if (!checkPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode)
            return
        }

        val options = arrayOf<CharSequence>("Camera", "Image")
        AlertDialog.Builder(this)
            .setSingleChoiceItems(options, -1) { dialog, which ->
                dialog.dismiss()
                pickerType = "aadharback"
                pickImage(which)
            }
            .create()
            .show()
    }

    /**
     * Same chooser for the shop photo, setting "shop".
     */
    private fun showShopChooser(permissions: Array<String>, requestCode: Int) {
        if (!checkPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode)
            return
        }

        val options = arrayOf<CharSequence>("Camera", "Image")
        AlertDialog.Builder(this)
            .setSingleChoiceItems(options, -1) { dialog, which ->
                dialog.dismiss()
                pickerType = "shop"
                pickImage(which)
            }
            .create()
            .show()
    }

    // Fill the form from the agent info response
    private fun handleProfileResponse(c: JSONObject) {
        // A JSONException from a missing key, or a NumberFormatException from a non-numeric state
        // ID, is caught and logged. Fields assigned before the failure keep their values, so the
        // form may be left partly filled.
        try {
            // STCODE "0" marks success, and then STMSG is an object of profile values; otherwise
            // STMSG is a plain message string.
            if (c.getString("STCODE") == "0") {
                val jsonData = c.getJSONObject("STMSG")
                firstName = jsonData.getString("FRNM")
                agentCode = jsonData.getString("AGTCD")
                agentName = jsonData.getString("AGTNM")
                mobileNumber = jsonData.getString("MOBNO")
                fullAddress = jsonData.getString("ADD")
                stateId = jsonData.getString("STTID")
                city = jsonData.getString("CITY")
                pinCode = jsonData.getString("PINCD")
                panNumber = jsonData.getString("PANNO")
                aadhaarNumber = jsonData.getString("ADRNO")
                // The STATUS value is read and discarded, but getString still throws when the key
                // is absent, which ends the fill at this point.
                jsonData.getString("STATUS")
                kycStatus = jsonData.getString("KYCST")
                kycStatusMessage = jsonData.getString("KYCSTMSG")

                // Only these eight EditTexts are filled; city and stateId stay in fields, and the
                // state is shown through the spinner.
                findViewById<EditText>(R.id.npeditpro_fname).setText(firstName)
                findViewById<EditText>(R.id.npeditpro_agentname).setText(agentName)
                findViewById<EditText>(R.id.npeditpro_agentcode).setText(agentCode)
                findViewById<EditText>(R.id.npeditpro_address1).setText(fullAddress)
                findViewById<EditText>(R.id.npet_walletmobile).setText(mobileNumber)
                findViewById<EditText>(R.id.edt_nppancard).setText(panNumber)
                findViewById<EditText>(R.id.edt_npaadharno).setText(aadhaarNumber)
                findViewById<EditText>(R.id.edt_nppincode).setText(pinCode)

                val updateProfileBtn = findViewById<Button>(R.id.npbtn_kyc)
                val editProfileBtn = findViewById<Button>(R.id.btn_npeditpro)

                // KYC status "1" shows the message as a success, hides both the KYC and save
                // buttons and disables every input, making the profile read-only. Any other value,
                // including "", keeps both buttons visible, and a non-empty status shows the
                // message with the error icon.
                if (kycStatus == "1") {
                    if (kycStatus.isNotEmpty()) {
                        showAlert(this, kycStatusMessage, R.drawable.npsuccess)
                    }
                    updateProfileBtn.visibility = View.GONE
                    editProfileBtn.visibility = View.GONE
                    disableFields()
                } else {
                    if (kycStatus.isNotEmpty()) {
                        showAlert(this, kycStatusMessage, R.drawable.nperror)
                    }
                    updateProfileBtn.visibility = View.VISIBLE
                    editProfileBtn.visibility = View.VISIBLE
                }

                // The ID is used as the spinner position, e.g. STTID "3" selects the fourth label;
                // this shows the right state only when each ID in npstateID equals its array
                // position.
                stateSpinner.setSelection(stateId.toInt())
            } else {
                // On failure, STMSG is read as a string and shown with the error icon.
                val statusMessage = c.getString("STMSG")
                showAlert(this, statusMessage, R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Handle Update Response
    private fun handleUpdateResponse(c: JSONObject) {
        try {
            // Success shows a dialog that back presses and outside taps cannot dismiss, so its OK
            // button is the only way on.
            if (c.getString("STCODE") == "0") {
                val alertBuilder = androidx.appcompat.app.AlertDialog.Builder(this).apply {
                    setTitle(R.string.app_name)
                    setMessage(c.getString("STMSG"))
                    // finish() is called first, then NPHomePage is started with the extra
                    // "backpage" = "home" and the pull_in_right and push_out_left transition.
                    setPositiveButton("OK") { _, _ ->
                        finish()
                        val changePwdIntent =
                            Intent(this@NPEditeProfile, NPHomePage::class.java).apply {
                                putExtra("backpage", "home")
                            }
                        startActivity(changePwdIntent)
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                    }
                    setCancelable(false)
                }
                alertBuilder.show()
            } else {
                // On failure the user stays on the form and sees the server's message.
                showAlert(this, c.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Disable form fields
    private fun disableFields() {
        // Called only when the KYC status is "1". It disables the eight EditTexts and the state
        // spinner; the KYC button is hidden separately by the caller.
        findViewById<EditText>(R.id.npeditpro_fname).isEnabled = false
        findViewById<EditText>(R.id.npeditpro_agentname).isEnabled = false
        findViewById<EditText>(R.id.npeditpro_agentcode).isEnabled = false
        findViewById<EditText>(R.id.npeditpro_address1).isEnabled = false
        findViewById<EditText>(R.id.npet_walletmobile).isEnabled = false
        findViewById<EditText>(R.id.edt_nppancard).isEnabled = false
        findViewById<EditText>(R.id.edt_npaadharno).isEnabled = false
        findViewById<EditText>(R.id.edt_nppincode).isEnabled = false
        stateSpinner.isEnabled = false
    }
}
