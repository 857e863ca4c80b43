/*
 * Collects the settings for a new live broadcast: a title, an optional password, a cover image, a
 * warm-up image, a share poster, assistants, a call option, and either an immediate or a scheduled
 * start. A chosen image arrives through handleCompressedImageFile and is uploaded, and the
 * returned path fills liveImg or preHeatPoster depending on isFengImg. isFengImg is set by
 * whichever image view was tapped. The poster and the assistant IDs come back from two other
 * screens through onActivityResult. The next button either submits a scheduled broadcast with
 * createRoom or passes every collected field to SelectProductActivity and closes.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.CreateLiveResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.UploadImageResponse
import com.ellefen.www.ui.common.ImageSelectBaseActivity
import com.ellefen.www.ui.loader.LatteLoader

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_publish_live.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PublishLiveActivity : ImageSelectBaseActivity(), View.OnClickListener {
    /**
     * Built on first use, when tvSelectTime is tapped; picking a date stores its formatted text in
     * addTime and also shows it on tvSelectTime.
     */
    private val mDatePicker: TimePickerView by lazy {
        TimePickerBuilder(this,
            OnTimeSelectListener { date, v ->
                addTime = getTime(date)
                tvSelectTime.text = addTime
            }).build()
    }
    var liveImg = ""
    /**
     * Renames the JVM getter so this String property does not clash with Activity.getTitle(),
     * which returns a CharSequence.
     */
    @get:JvmName("getTitle_2")
    var title = ""
    /**
     * Chooses the branch in onClick and is sent to the server as is.
     */
    var status = "1"   //1发布，-1预约直播
    var poster = ""
    var preHeatPoster = ""
    /**
     * 1 while the toggle is checked and 2 once it is unchecked; it stays 1 until the toggle first
     * changes.
     */
    var needCall = 1
    private val REQUEST_PICK_MODEL = 1003
    private val REQUEST_PICK_ASS = 1004
    /**
     * Tells the upload callback which slot to fill; it is read when the response arrives, not when
     * the upload starts.
     */
    var isFengImg = true
    override fun initView() {
        ivBack.visibility = View.VISIBLE
        tv_toolbar_title.text = "发布直播"
        ivBack.setOnClickListener(this)
        btn_next.setOnClickListener(this)
        ivFengImg.setOnClickListener(this)
        ivYuReImg.setOnClickListener(this)
        ckLike.setOnClickListener(this)
        ckYuYue.setOnClickListener(this)
        tvSelect.setOnClickListener(this)
        tvSelectTime.setOnClickListener(this)
        tvSelectAsAssistant.setOnClickListener(this)
        toggleButton.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                needCall = 1
            } else {
                needCall = 2
            }
        }
        // Starts in immediate mode, with the two checkboxes matching status.
        status = "1"
        ckLike.isChecked = true
        ckYuYue.isChecked = false

        // The title is capped at 10 characters as it is typed.
        input_title.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
    }

    fun getTime(date: Date): String { //可根据需要自行截取数据显示
        // The date is formatted in 24-hour time down to the minute, using the default locale and
        // time zone; an afternoon pick at 2:05 ends in "14:05".
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return format.format(date)
    }

    var addTime = ""
    var assistantIds = ""
    override fun getViewLayoutId(): Int {
        return R.layout.activity_publish_live
    }

    override fun handleCompressedImageFiles(files: List<File>) {

    }

    override fun handleCompressedImageFile(file: File) {
        uploadFile(file)
    }

    /**
     * A null file returns quietly with no request; otherwise the file goes out as a single
     * multipart part named "file".
     */
    private fun uploadFile(file: File?) {
        if (file == null) {
            return
        }
        val requestBody: RequestBody =
            RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body: MultipartBody.Part =
            MultipartBody.Part.createFormData("file", file.name, requestBody)
        val piotureUpload =
            RetrofitService.getInstance().uploadFile(body)
        piotureUpload.enqueue(object : Callback<UploadImageResponse> {
            override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                LatteLoader.stopLoading();
                ToastUtils.showShort(t.toString())
            }

            override fun onResponse(
                call: Call<UploadImageResponse>,
                response: Response<UploadImageResponse>
            ) {
                // The loader is stopped in both callbacks, so it is cleared whether the upload
                // succeeds or fails.
                LatteLoader.stopLoading();
                val result = response.body()
                if (result != null) {
                    // errorMsg is shown whenever a body is present, including on success.
                    ToastUtils.showShort(result.errorMsg)
                    if (result.data != null) {
                        val path = result.data!!.path
                        // An empty path leaves the earlier image and field unchanged.
                        if (!TextUtils.isEmpty(path)) {
                            if (isFengImg) {
                                liveImg = path
                                Glide.with(this@PublishLiveActivity)
                                    .load(path)
                                    .apply(Config.options).into(ivFengImg)

                            } else {
                                preHeatPoster = path
                                Glide.with(this@PublishLiveActivity)
                                    .load(path)
                                    .apply(Config.options).into(ivYuReImg)
                            }
                        }

                    }

                }
            }
        })
    }

    override fun onClick(v: View) {
        if (v == ivBack) {
            finish()
        } else if (v == btn_next) {
            // The title and the password are read only at this moment, so edits made later on this
            // screen are not kept.
            title = input_title.editableText.toString()
            password = input_psd.editableText.toString()
            if (TextUtils.isEmpty(title)) {
                ToastUtils.showShort("请填写直播标题")
                return
            }
            // Only scheduled mode requires a start time; immediate mode passes addTime along even
            // when it is empty.
            if (status == "-1") { //预约直播, 直接调用接口提交
                if (TextUtils.isEmpty(addTime)) {
                    ToastUtils.showShort("请选择预计开始时间")
                    return
                }
                createRoom()
            } else {
                SelectProductActivity.show(
                    this,
                    liveImg,
                    preHeatPoster,
                    title,
                    status,
                    poster,
                    needCall,
                    addTime,
                    password,
                    assistantIds
                )
                // Closing here means Back from the product screen does not return to this form.
                finish()
            }

        } else if (v == tvSelectTime) {
            mDatePicker.show()
        } else if (v == ivFengImg) {
            // The flag must be set before the dialog opens, because the upload result is routed by
            // its value.
            isFengImg = true
            showImageSelectDialog(1, 1)
        } else if (v == ivYuReImg) {
            isFengImg = false
            showImageSelectDialog(1, 1)
        } else if (v == ckLike) {
            // The two checkboxes are kept mutually exclusive by hand; this branch also hides the
            // scheduling section and relabels the button.
            status = "1"
            ckLike.isChecked = true
            ckYuYue.isChecked = false
            linYuyueInfo.visibility = View.GONE
            btn_next.text = "下一步"
        } else if (v == ckYuYue) {
            // Scheduled mode shows the start-time section, and the button then submits directly.
            status = "-1"
            ckLike.isChecked = false
            ckYuYue.isChecked = true
            linYuyueInfo.visibility = View.VISIBLE
            btn_next.text = "预约直播"
        } else if (v == tvSelect) {
            startActivityForResult(
                Intent(this, LiveShareModelActivity::class.java),
                REQUEST_PICK_MODEL
            )
        } else if (v == tvSelectAsAssistant) {
            val intent = Intent(this, AssistantSelActivity::class.java)
            // The current ID string is sent along with the request; the result replaces it in
            // onActivityResult.
            intent.putExtra("assistantIds", assistantIds)
            startActivityForResult(
                intent,
                REQUEST_PICK_ASS
            )
        }
    }

    var password = ""  //密码
    /**
     * Sends every collected field in one request, with the loader shown until either callback
     * runs.
     */
    fun createRoom() {
        LatteLoader.showLoading(this)
        val call = RetrofitService.getInstance().createRoom(
            liveImg,
            preHeatPoster,
            title,
            status,
            poster,
            needCall,
            addTime,
            password, assistantIds
        )
        call.enqueue(object : Callback<CreateLiveResponse> {
            override fun onResponse(
                call: Call<CreateLiveResponse>,
                response: Response<CreateLiveResponse>
            ) {
                LatteLoader.stopLoading()
                val result = response.body()
                if (result != null) {
                    // On success, a dialog that cannot be cancelled forces the confirm path, which
                    // opens the share image and closes this screen.
                    if (result.success) {
                        val data = result.data
                        val roomId = data!!.roomId
                        AlertDialog.Builder(this@PublishLiveActivity)
                            .setTitle("提示")
                            .setCancelable(false)
                            .setMessage("预约直播成功")
                            .setPositiveButton(
                                "确定"
                            ) { _, _ ->
                                val intent = Intent(this@PublishLiveActivity, PhotoViewActivity::class.java)
                                // The share address is Config.BASESHARE_MODELURL with the room ID
                                // appended; for room 42 it ends in "42".
                                intent.putExtra("image_path", Config.BASESHARE_MODELURL + roomId)
                                intent.putExtra("image_type", 2)
                                startActivity(intent)
                                finish()
                            }.show()
                    } else {
                        // A body with success false shows the server's message and leaves the form
                        // open for another try.
                        ToastUtils.showShort(result.errorMsg)
                    }
                }
            }

            override fun onFailure(call: Call<CreateLiveResponse>, t: Throwable) {
                LatteLoader.stopLoading()
                // A network or parsing failure shows the throwable's text.
                ToastUtils.showShort(t.toString())
            }

        })
    }

    companion object {
        /**
         * Starts this screen with no extras; every field begins empty or at its default.
         */
        fun show(context: Context) {
            val intent = Intent(context, PublishLiveActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any returned Intent is processed.
        if (data != null) {
            if (requestCode == REQUEST_PICK_MODEL) {
                val posterData = data.getExtras().getString("poster")
                println("posterData==" + posterData)
                // An empty poster keeps the earlier one and leaves the preview as it was.
                if (!TextUtils.isEmpty(posterData)) {
                    ivShareImg.visibility = View.VISIBLE
                    poster = posterData
                    Glide.with(this)
                        .load(poster)
                        .apply(Config.options).into(ivShareImg)

                }
            } else if (requestCode == REQUEST_PICK_ASS) {
                // The assistant IDs are always replaced, even by an empty value, and the label
                // then reverts to "请选择".
                assistantIds = data.getExtras().getString("assistantIds")
                if (!TextUtils.isEmpty(assistantIds)) {
                    tvSelectAsAssistant.text = "已选择"
                } else {
                    tvSelectAsAssistant.text = "请选择"
                }
                println("assistantIds==" + assistantIds)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Also runs for touches that no child view consumed.
        hideWindow()
        return super.onTouchEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //获取触摸动作，如果ACTION_DOWN，就隐藏键盘
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // Runs before any child view gets the press, so each new touch closes the keyboard
            // first.
            hideWindow()
        }
        return super.dispatchTouchEvent(ev)
    }

    //隐藏键盘
    fun hideWindow() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        val v = currentFocus
        if (v != null) {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With HIDE_NOT_ALWAYS, a keyboard that was opened explicitly
            // stays visible.
            imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
