/*
 * Downloads an image over HTTP with one shared OkHttp client and saves it as a PNG under
 * Config.IMG_DOWN_PATH. If a file of that name already exists there, it skips the request.
 * downLoadImg checks for the file and sends the request through getImage. On a response it decodes
 * the body bytes into a Bitmap and hands that to saveMyBitmap, which makes the folder, compresses
 * the bitmap into the file, closes the stream and recycles the bitmap. Everything after the
 * request runs on OkHttp's callback thread, not the caller's. All members live in the companion,
 * so the instance accessor only creates an object that has no members of its own.
 */
package com.ellefen.www.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ellefen.www.Config

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 图片下载及处理工具类（使用 OkHttp）
 * */
class ImgUtil {
    companion object {
        private var downloadUtil: ImgUtil? = null
        /**
         * One client serves all requests, so OkHttp can pool connections and threads across
         * downloads.
         */
        val client = OkHttpClient()

        /**
         * 获取下载器实例
         */
        val instance: ImgUtil
            get() {
                if (downloadUtil == null) {
                    downloadUtil = ImgUtil()
                }
                return downloadUtil as ImgUtil
            }

        /**
         * 异步请求图片
         * @param url 请求地址
         * @param callback 回调函数
         */
        fun getImage(url: String, callback: Callback) {
            val request = Request.Builder()
                .url(url)
                .build()
            // enqueue returns at once; the callback is called later on an OkHttp worker thread.
            client.newCall(request).enqueue(callback)
        }


        /**
         * 下载图片
         * @param imgUrl 图片链接
         * @param fileName 图片名称
         * @param context 上下文
         * */
        fun downLoadImg(imgUrl: String, fileName: String, context: Context) {

            //图片已经存在
            if (File(Config.IMG_DOWN_PATH + "/" + fileName).exists()) {
                println("e下载图片图片已下载过了==")
                return
            }
            // The check above looks only at the file name, so a different image saved under a name
            // that is already used is never fetched.
            getImage(imgUrl, object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    println("e下载图片==" + e.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    println("e下载图片执行这里了==")
                    //下载图片，并且保存
                    try {
                        val data = response.body()!!.bytes()
                        //赋值到bitmap
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeByteArray(data, 0, data.size, options)

                        // A sample size of 1 decodes the image at full resolution.
                        options.inSampleSize = 1
                        options.inJustDecodeBounds = false
                        val myBitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                        // decodeByteArray returns null when the bytes are not a decodable image,
                        // and then nothing is saved.
                        if (myBitmap != null) {
                            saveMyBitmap(myBitmap, fileName, context)
                        }
                    } catch (ex: IOException) {
                        ex.printStackTrace()

                    }
                    //------------- 下载图片结束
                }
            })
        }

        /**
         * 保存图片
         * @param mBitmap bitmap对象
         */
        fun saveMyBitmap(mBitmap: Bitmap, fileName: String, context: Context) {
            // The result is not checked here: if the folder cannot be made, opening the stream
            // below throws and the catch block reports it.
            isFolderExists(Config.IMG_DOWN_PATH);
            val file = File(Config.IMG_DOWN_PATH + "/" + fileName)
            var fOut: FileOutputStream? = null
            try {
                fOut = FileOutputStream(file)
                // PNG是无损的，保存质量100%，格式是PNG
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                println("在保存图片成功")

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // fOut is still null only if opening the file failed, and then the bitmap is not
            // recycled either. After a successful open, the caller's bitmap is recycled and can no
            // longer be drawn.
            if (fOut != null) {
                try {
                    fOut.flush()
                    fOut.close()
                    if (!mBitmap.isRecycled) {
                        mBitmap.recycle() //回收bitmap空间
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        /**
         * Returns true when the path already exists, even if it is a plain file, or when mkdirs
         * creates it along with any missing parents.
         */
        fun isFolderExists(strFolder: String):Boolean {
            val file = File(strFolder)

            if (file.exists()) {
                return true
            } else {
                // 创建目录
                if (file.mkdirs()) {
                    return true
                } else {
                    return false
                }
            }
        }
        private fun getNameFromUrl(url: String): String {
            // lastIndexOf gives -1 when there is no slash, so the +1 gives 0 and the whole string
            // is returned. For example, "a/b/c.png" gives "c.png".
            return url.substring(url.lastIndexOf("/") + 1)
        }
    }

}
