/*
 * Base screen that lets the user take a photo or pick one from the gallery, then centre-crops it
 * to the chosen ratio, scales it down and saves it as a JPEG for the subclass.
 * showImageSelectDialog stores the ratio and starts one of the two paths. The camera path first
 * secures the camera permission and, once granted, starts again from onRequestPermissionsResult.
 * onActivityResult turns either reply into a Uri, shows the loading indicator and compresses. The
 * subclass then receives the file with the indicator still showing, and the indicator is stopped
 * here only when compression yields no file.
 */
package com.ellefen.www.ui.common

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.ellefen.www.ui.loader.LatteLoader
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 选择图片（拍照或相册），按 aspectX:aspectY 居中裁剪、压缩后交给 handleCompressedImageFile
 */
abstract class ImageSelectBaseActivity : BaseActivity() {

    private var aspectX = 1
    private var aspectY = 1
    /**
     * Kept between launching the camera and handling its result, because the camera writes into
     * this file instead of returning the image in the reply.
     */
    private var cameraFile: File? = null

    fun showImageSelectDialog(aspectX: Int, aspectY: Int) {
        // The ratio is kept in fields because the crop happens later, in onActivityResult.
        this.aspectX = aspectX
        this.aspectY = aspectY
        AlertDialog.Builder(this)
            .setItems(arrayOf("拍照", "从相册选择")) { _, which ->
                if (which == 0) {
                    takePhoto()
                } else {
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM)
                }
            }
            .show()
    }

    // 声明了相机权限的应用须先获得授权，才能调起系统相机
    private fun takePhoto() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The flow stops here for now. A grant reruns takePhoto from
            // onRequestPermissionsResult, and a denial ends the flow with no message.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return
        }
        // A random name in the app's external files folder gives each shot a new file.
        val file = File(getExternalFilesDir(null), UUID.randomUUID().toString() + ".jpg")
        cameraFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera app writes through a content Uri from FileProvider, and the authority string
        // must match a provider declared for this app.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.tencent.liteav.demo", file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull covers an empty result array, which Android passes when the permission
        // request is interrupted.
        if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val uri = when (requestCode) {
            // For the camera, the reply's data is ignored and the Uri comes from the remembered
            // file. An unknown request code or a missing Uri returns before any loading starts.
            REQUEST_CAMERA -> cameraFile?.let { Uri.fromFile(it) }
            REQUEST_ALBUM -> data?.data
            else -> null
        } ?: return
        LatteLoader.showLoading(this)
        val file = compress(uri)
        if (file == null) {
            LatteLoader.stopLoading()
            return
        }
        handleCompressedImageFile(file)
    }

    private fun compress(uri: Uri): File? {
        // An unreadable stream or an image that fails to decode yields null, and the caller then
        // stops the loading indicator.
        val source = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // 居中裁剪为 aspectX:aspectY，长边不超过 MAX_SIZE
        var width = source.width
        // Example at ratio 16:9 on a 1000x400 image: height 1000*9/16=562 exceeds 400, so height
        // becomes 400 and width becomes 400*16/9=711. The crop then starts at x=(1000-711)/2=144,
        // y=0.
        var height = width * aspectY / aspectX
        if (height > source.height) {
            height = source.height
            width = height * aspectX / aspectY
        }
        val cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
        // Scale is capped at 1, so small images are never enlarged. For example, a 2000x2000 crop
        // gets 1080/2000=0.54 and comes out at 1080x1080.
        val scale = minOf(1f, MAX_SIZE.toFloat() / maxOf(width, height))
        // maxOf(1, …) keeps each side at least one pixel after the float result is truncated.
        val scaled = Bitmap.createScaledBitmap(cropped, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true)
        val file = File(cacheDir, UUID.randomUUID().toString() + ".jpg")
        // Written as a JPEG at quality 80 into cacheDir, again under a random name.
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file
    }

    abstract fun handleCompressedImageFile(file: File)

    abstract fun handleCompressedImageFiles(files: List<File>)

    companion object {
        private const val REQUEST_CAMERA = 2001
        private const val REQUEST_ALBUM = 2002
        // Upper limit in pixels for the longer side after scaling.
        private const val MAX_SIZE = 1080
    }
}
