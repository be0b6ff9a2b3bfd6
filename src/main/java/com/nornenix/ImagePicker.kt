package com.nornenix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File

/**
 * Picks one picture for its activity: mode 1 takes it with the camera, mode 0 from the gallery.
 * The result comes back through the activity's result registry, so the activity needs no
 * onActivityResult. The listener gets the Uri of the picker's own file named by setFileName: a
 * photo is "<name>.jpg", a gallery picture is copied to "<name>.<its extension>".
 */
class ImagePicker(private val activity: ComponentActivity, private val mode: Int) {

    interface ImagePickerListener {
        fun onImagePicked(imageUri: Uri)
    }

    interface ImagePickerCancelCallback {
        fun onCancel()
    }

    private var listener: ImagePickerListener? = null
    private var cancelCallback: ImagePickerCancelCallback? = null
    private var fileName = "image"
    private var title: CharSequence? = null

    fun setImageListener(listener: ImagePickerListener) {
        this.listener = listener
    }

    fun setCancelCallback(callback: ImagePickerCancelCallback) {
        cancelCallback = callback
    }

    fun setFileName(name: String) {
        fileName = name
    }

    /** The title of the chooser that offers the camera or gallery apps. */
    fun setTitle(title: String) {
        this.title = title
    }

    /** The platform's camera and gallery screens draw in their own colours, so nothing takes this. */
    fun setColor(color: Int) {
    }

    fun show() {
        val folder = File(activity.cacheDir, "images").apply { mkdirs() }
        val photoUri = uriOf(File(folder, "$fileName.jpg"))
        val intent = if (mode == 1) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = activity.activityResultRegistry.register(
            "ImagePicker.$fileName", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher.unregister()
            val picked = result.data?.data
            when {
                result.resultCode != Activity.RESULT_OK -> cancelCallback?.onCancel()
                mode == 1 -> listener?.onImagePicked(photoUri)
                picked != null -> listener?.onImagePicked(copy(picked, folder))
                else -> cancelCallback?.onCancel()
            }
        }
        launcher.launch(Intent.createChooser(intent, title))
    }

    /** Copies the gallery's picture into the picker's own file, keeping the picture's extension. */
    private fun copy(source: Uri, folder: File): Uri {
        val resolver = activity.contentResolver
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(source))
            ?: MimeTypeMap.getFileExtensionFromUrl(source.toString())
        val file = File(folder, "$fileName.$extension")
        resolver.openInputStream(source)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return uriOf(file)
    }

    private fun uriOf(file: File): Uri =
        FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
}
