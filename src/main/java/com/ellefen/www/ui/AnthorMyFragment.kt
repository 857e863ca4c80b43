/*
 * Host's "my" page: it shows the avatar and nickname and sends taps on its entries to other
 * screens or to logout. initView registers with the event bus, routes every click to onClick and
 * loads the profile. An UPDATE_USERHEADER event reloads the profile, and onDestroy unregisters
 * from the bus. Logout clears the stored login fields and replaces the current activity with the
 * login screen.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.UserResponse
import com.ellefen.www.ui.common.BaseFragment
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
我的
*/
class AnthorMyFragment : BaseFragment(), View.OnClickListener {
    override fun initView() {
        // Registering here is paired with unregistering in onDestroy, so events stop reaching the
        // fragment once it is destroyed.
        EventBusUtil.register(this)
        requireView().findViewById<TextView>(R.id.tvBasicInfo).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvMySales).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivLive).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvHis).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvMyGift).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_exit).setOnClickListener(this)
        getUserById()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }
    /**
     * Delivered on the main thread. Only UPDATE_USERHEADER triggers a reload; every other event
     * type is just printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home"+event.type)
        if (event.type==MessageEvent.UPDATE_USERHEADER){
            getUserById()
        }
    }

    fun getUserById() {
        RetrofitService.getInstance().getUserById()
            .enqueue(object : Callback<UserResponse> {
                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
                ) {
                    // The response can arrive after the view is destroyed, and requireView would
                    // then throw.
                    if (view == null) return
                    var body = response.body()
                    if (body != null) {
                        // A body without data keeps whatever avatar and name are already shown.
                        if (body.data != null) {
                            Glide.with(mContext).load(body.data!!.headUrl)
                                .apply(Config.optionHeadUrl)
                                .into(requireView().findViewById<CircleImageView>(R.id.ivHead))
                            requireView().findViewById<TextView>(R.id.tvName).text =
                                body.data!!.nickName
                        }
                    }

                }

                // Failures are ignored, and the current avatar and name stay on screen.
                override fun onFailure(call: Call<UserResponse>, t: Throwable) {

                }
            })
    }

    /**
     * Compares the clicked view with each registered view in turn; the first match decides the
     * action, and any other view does nothing.
     */
    override fun onClick(v: View) {
        if (v == requireView().findViewById<AppCompatButton>(R.id.btn_exit)) {
            // Not cancelable, so the user must choose confirm or cancel to close the dialog.
            AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setCancelable(false)
                .setMessage("是否退出登录")
                .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Clears token, password, user id and host flag before leaving, so the
                        // login screen starts without the old session.
                        ConfigKeep.token = ""
                        ConfigKeep.passWord = ""
                        ConfigKeep.userID = ""
                        ConfigKeep.isAnthor = false
                        // activity!! throws if the fragment is no longer attached when the button
                        // is pressed.
                        activity!!.finish()
                        startActivity(Intent(mContext, LoginActivity::class.java))
                    }
                })
                .setNegativeButton("取消",object : DialogInterface.OnClickListener{
                    // Cancel only closes the dialog and keeps the session.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                    }

                }).show()

        } else if (v == requireView().findViewById<ImageView>(R.id.ivLive)) {
            PublishLiveActivity.show(mContext)
        } else if (v == requireView().findViewById<TextView>(R.id.tvBasicInfo)) {
            startActivity(Intent(mContext, UserBasicInfoActivity::class.java))
        } else if (v == requireView().findViewById<TextView>(R.id.tvHis)) {
            startActivity(Intent(mContext, MyLive2Activity::class.java))
        } else if (v == requireView().findViewById<TextView>(R.id.tvMyGift)) {
            startActivity(Intent(mContext, MyGiftActivity::class.java))
        } else if (v == requireView().findViewById<TextView>(R.id.tvMySales)) {
            startActivity(Intent(mContext, MySalesActivity::class.java))
        }
    }

    override fun getDataFromServer() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_anthor_my
    }
}
