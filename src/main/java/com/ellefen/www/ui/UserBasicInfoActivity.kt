/*
 * Shows the user's basic profile and lets the avatar be replaced. initView fetches the user
 * record, which fills the round avatar view with its head image, shows the phone number and copies
 * the user id into ConfigKeep. Tapping the avatar opens the inherited image picker. A compressed
 * file arriving through handleCompressedImageFile is uploaded as multipart, and a non-empty
 * returned path both redraws the avatar and is passed to updateHeadUrl. A successful update posts
 * an UPDATE_USERHEADER event through EventBusUtil, and every call is enqueued, so results land in
 * callbacks after initView returns.
 */
package com.ellefen.www.ui

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.UploadImageResponse
import com.ellefen.www.http.UserResponse
import com.ellefen.www.ui.common.ImageSelectBaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserBasicInfoActivity : ImageSelectBaseActivity() {



    override fun getViewLayoutId(): Int {
       return R.layout.activity_user_basic_info
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        val titletext = findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
        titletext.setText("基本资料")
        getUserById()
        findViewById<CircleImageView>(R.id.ivHead).setOnClickListener{
            showImageSelectDialog(1,1)
        }
    }

    /**
     * Enqueues the user fetch. A null body or null data leaves the avatar and phone text
     * unchanged, and a failure is ignored.
     */
    fun getUserById(){
        RetrofitService.getInstance().getUserById().enqueue(object : Callback<UserResponse>{
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                // The response can arrive after the screen is closed, and Glide refuses to start a
                // load for a destroyed activity, so the whole update is dropped then.
                if (isDestroyed) return
                val userResponse = response.body()
                userResponse?.let {
                    val user = it.data
                    user?.let {
                        Glide.with(this@UserBasicInfoActivity)
                            .load(it.headUrl)
                            .apply(Config.optionHeadUrl)
                            .into(findViewById(R.id.ivHead))
                        findViewById<TextView>(R.id.text_phone).setText(it.telephone)
                        // The id is kept in ConfigKeep so code outside this screen can read it
                        // once the fetch has completed.
                        ConfigKeep.userID = it.userId
                    }
                }
            }

        })

    }

    /**
     * Each compressed image from the picker is uploaded at once.
     */
    override fun handleCompressedImageFile(file: File) {
        uploadFile(file)
    }

    override fun handleCompressedImageFiles(files: List<File>) {

    }

    /**
     * Saves an uploaded path as the user's head URL.
     */
    fun updateHeadUrl(headUrl:String){
        RetrofitService.getInstance().updateHeadUrl(headUrl).enqueue(object : Callback<CommonResponse>{
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
                val commonresponse = response.body()
                commonresponse?.let {
                    // The server message is shown on both success and failure, but the refresh
                    // event is posted only when success is true.
                    ToastUtils.showShort(it.errorMsg)
                    if (it.success) {
                        EventBusUtil.postEvent(MessageEvent(MessageEvent.UPDATE_USERHEADER))
                    }
                }
            }

        })
    }

    private fun uploadFile(file: File?) {
        // A null file returns before any request is built.
        if (file == null) {
            return
        }
        // 创建RequestBody，用于封装请求体
        val requestFile: RequestBody =
            RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // 创建MultipartBody.Part，用于封装请求体中的文件
        val body = MultipartBody.Part.createFormData("file", file.getName(), requestFile)

        val service = RetrofitService.getInstance()
        val call: Call<UploadImageResponse> = service.uploadFile(body)


        call.enqueue(object : Callback<UploadImageResponse> {
            override fun onResponse(
                call: Call<UploadImageResponse>,
                response: Response<UploadImageResponse>
            ) {
                // The loader is dismissed first in both callbacks, so it closes whatever the
                // outcome.
                LatteLoader.stopLoading()
                var uploadResponse = response.body()
                uploadResponse?.let {
                    ToastUtils.showShort(it.errorMsg)
                    uploadResponse.data?.let {
                        var path = it.path
                        // An empty path skips both the avatar redraw and updateHeadUrl, so the
                        // stored head URL changes only when the upload returned a path.
                        if (!TextUtils.isEmpty(path)) {
                            // Only the Glide load is guarded by isDestroyed. updateHeadUrl still
                            // runs after the screen closes, so the new path is saved anyway.
                            if (!isDestroyed) Glide.with(this@UserBasicInfoActivity)
                                .load(path)
                                .apply(Config.optionHeadUrl)
                                .into(findViewById(R.id.ivHead))
                            updateHeadUrl(path)
                        }
                    }

                }
            }

            override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                LatteLoader.stopLoading()
                ToastUtils.showShort(t.toString())
            }
        })
    }
}
