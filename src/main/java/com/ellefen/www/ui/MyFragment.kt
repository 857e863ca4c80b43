/*
 * Profile tab that shows the user's avatar and nickname and opens the screen behind each menu
 * entry. The user is fetched on setup and fetched again whenever an UPDATE_USERHEADER event
 * arrives. The fragment registers with the event bus in initView and unregisters in onDestroy, so
 * it receives events only in between. The exit entry asks for confirmation first, then clears the
 * stored login values and goes back to the login screen.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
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
class MyFragment : BaseFragment(), View.OnClickListener {

    override fun initView() {
        EventBusUtil.register(this)
        // All six views share this fragment as their listener, and onClick tells them apart by id.
        for (id in intArrayOf(R.id.tvBasicInfo, R.id.tvBalance, R.id.tvRewardRank, R.id.tvMyOrder, R.id.tvMyLive, R.id.btn_exit)) {
            requireView().findViewById<View>(id).setOnClickListener(this)
        }
        // The live entry is wired above like the others but is visible only when
        // ConfigKeep.isAnthor is true.
        requireView().findViewById<TextView>(R.id.tvMyLive).visibility = if (ConfigKeep.isAnthor) View.VISIBLE else View.GONE
        getUserById()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    /**
     * Runs on the main thread, and only UPDATE_USERHEADER events trigger a refetch; every other
     * type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (event.type == MessageEvent.UPDATE_USERHEADER) {
            getUserById()
        }
    }

    fun getUserById() {
        RetrofitService.getInstance().getUserById()
            .enqueue(object : Callback<UserResponse> {
                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    // A null body or data returns early, leaving the previous avatar and name on
                    // screen.
                    val user = response.body()?.data ?: return
                    // optionHeadUrl circle-crops the avatar before it goes into the round image
                    // view.
                    Glide.with(mContext).load(user.headUrl).apply(Config.optionHeadUrl)
                        .into(requireView().findViewById<CircleImageView>(R.id.ivHead))
                    requireView().findViewById<TextView>(R.id.tvName).text = user.nickName
                }

                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvBasicInfo -> startActivity(Intent(mContext, UserBasicInfoActivity::class.java))
            R.id.tvBalance -> startActivity(Intent(mContext, MyBanlanceActivity::class.java))
            R.id.tvRewardRank -> startActivity(Intent(mContext, RewardRankActivity::class.java))
            R.id.tvMyOrder -> WebMyActivity.show(mContext, Config.BASE_HTML_URL_MYORDER)
            R.id.tvMyLive -> startActivity(Intent(mContext, MyLiveActivity::class.java))
            // The dialog cannot be cancelled by back or an outside touch, so only its two buttons
            // close it. Cancel does nothing more.
            R.id.btn_exit -> AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setCancelable(false)
                .setMessage("是否退出登录")
                .setPositiveButton("确定") { _, _ ->
                    ConfigKeep.token = ""
                    ConfigKeep.passWord = ""
                    ConfigKeep.userID = ""
                    ConfigKeep.isAnthor = false
                    // The hosting activity is finished before the login screen opens, so the
                    // logged-out screens are not left behind it.
                    requireActivity().finish()
                    startActivity(Intent(mContext, LoginActivity::class.java))
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Left empty because the profile request starts from initView.
     */
    override fun getDataFromServer() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my
    }
}
