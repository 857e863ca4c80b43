/*
 * Shows a dialog for picking and sending a gift in a live room. newInstance packs the gift-list
 * parent id, the gift list as JSON and the currency into the arguments; onCreateView rebuilds them
 * from there, binds the views and calls initGitLayout. initGitLayout fills a paged gift panel, and
 * the panel's listener writes the chosen gift into the selection fields. The send button reads
 * those fields to post a reward request, and on success posts an event and closes the dialog. The
 * recharge and invest labels both open LiveInvestActivity.
 */
package com.ellefen.www.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.ellefen.www.R
import com.ellefen.www.data.Gift
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseDialogFragment
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import org.dync.giftlibrary.GiftControl
import org.dync.giftlibrary.GiftPanelControl
import org.dync.giftlibrary.widget.CustormAnim
import org.dync.giftlibrary.widget.GiftModel

import java.util.ArrayList
import java.util.HashMap

class GiftDialogFragment : BaseDialogFragment() {

    lateinit var giftParent: LinearLayout

    lateinit var mRecyclerView: RecyclerView
    lateinit var mViewpager: ViewPager
    lateinit var mDotsLayout: LinearLayout
    lateinit var btnGift: Button
    lateinit var giftControl: GiftControl

    /**
     * Selection state is written only by the panel listener in initGitLayout. An empty mGiftName
     * means no gift has been picked yet, and mPosition stays -1 until then.
     */
    var mGifturl = ""
    var mGiftName = ""
    var mGiftPrice = ""
    var mPosition = -1

    lateinit var tvGiftNum: TextView

    lateinit var toolbox_tv_num:TextView
    var virtualCurrency=""
    lateinit var tvInvest:TextView
    lateinit var toolbox_tv_recharge:TextView


    var gifts = ArrayList<Gift>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_gift, null)
        frView = view
        // The parent is looked up in the host activity by the stored id, so the activity must
        // contain a view with that id; the `!!` throws if there is no activity or no arguments.
        giftParent = activity!!.findViewById(arguments!!.getInt("giftParent"))
        // Gson decodes the JSON array in the order it was written, so each index here matches the
        // panel item built from it in initGitLayout.
        gifts = Gson().fromJson(arguments!!.getString("gifts"), Array<Gift>::class.java).toCollection(ArrayList())
        // The `!!` throws if the key was stored as null.
        virtualCurrency = arguments!!.getString("virtualCurrency")!!
        mRecyclerView = frView.findViewById(R.id.rv_gift)
        mViewpager = frView.findViewById(R.id.toolbox_pagers_face)
        mDotsLayout = frView.findViewById(R.id.face_dots_container)
        tvGiftNum = frView.findViewById(R.id.toolbox_tv_gift_num)
        btnGift = frView.findViewById(R.id.toolbox_iv_face)
        toolbox_tv_recharge=frView.findViewById(R.id.toolbox_tv_recharge)
        tvInvest=frView.findViewById(R.id.tvInvest)

        toolbox_tv_num=frView.findViewById(R.id.toolbox_tv_num)
        // A null or empty balance is shown as "0" before the unit.
        if (TextUtils.isEmpty(virtualCurrency)){
            toolbox_tv_num.text = "0"+"兰币"
        }else{
            toolbox_tv_num.text = virtualCurrency+"兰币"
        }
        toolbox_tv_recharge.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(context,LiveInvestActivity::class.java))
            }
        })
        tvInvest.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(context,LiveInvestActivity::class.java))
            }
        })
        initGitLayout()
        return frView
    }

    companion object {
        /**
         * giftParent's id, gifts and virtualCurrency go into the arguments, which Android keeps
         * when it recreates the dialog; onCreateView sets the fields from them before
         * initGitLayout reads them.
         */
        fun newInstance(mGiftParent:LinearLayout,gifts:ArrayList<Gift>,virtualCurrency:String): GiftDialogFragment {
            val fra = GiftDialogFragment()
            fra.arguments = Bundle().apply {
                putInt("giftParent", mGiftParent.id)
                putString("gifts", Gson().toJson(gifts))
                putString("virtualCurrency", virtualCurrency)
            }
            return fra
        }
    }

    fun initGitLayout() {
        val panelControl = GiftPanelControl(context, mViewpager, mRecyclerView, mDotsLayout)
        val giftLists = mutableListOf<GiftModel>()
        // Each Gift becomes a GiftModel in list order, copying its id, name, coin price and icon.
        gifts.forEach {
            val item = GiftModel()
            item.giftId = it.id
            item.giftName = it.name
            item.giftPrice = it.coin
            item.giftPic = it.icon
            giftLists.add(item)
        }
        panelControl.init(giftLists)

        panelControl.setGiftListener { id, giftPic, giftName, giftPrice ->
            mGifturl = giftPic
            mGiftName = giftName
            mGiftPrice = giftPrice
            // The listener's first value is stored as mPosition, which the send button then uses
            // as an index into gifts, so it must match the gift's place in that list.
            mPosition = id
        }//设置礼物标签点击事件,以回调方式返回监听,方便获得礼物对象

        giftControl = GiftControl(context)
        giftControl.setGiftLayout(giftParent, 3)
                .setHideMode(false)
                .setCustormAnim(CustormAnim())

        btnGift.setOnClickListener {

            // With no gift picked, only a toast is shown and no request is made.
            if (TextUtils.isEmpty(mGiftName)) {
                Toast.makeText(context, "你还没选择礼物呢", Toast.LENGTH_SHORT).show()
            } else {
                val item = gifts[mPosition]
                // The request carries the picked gift's own id plus the room and user ids held in
                // ConfigKeep.
                RetrofitService.getInstance().giftReward(item.id,ConfigKeep.roomID,ConfigKeep.userID).enqueue(object :Callback<CommonResponse>{
                    // On a network failure nothing on screen changes and the dialog stays open.
                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    }
                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                        val body = response.body()
                        // Retrofit gives a null body for non-2xx responses, and those are ignored
                        // here as well.
                        if (body!=null){
                            if (body.success){
                                EventBusUtil.postEvent(MessageEvent(MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS))
                                // The number returned in data replaces the balance text with the
                                // "个" unit. The dialog then closes.
                                toolbox_tv_num.text = body.data.toString()+"个"
                                dismiss()
                            }else{
                                // When the server reports failure, the count shows "0" and its
                                // errorMsg is toasted.
                                toolbox_tv_num.text = "0"+"个"
                                ToastUtils.showShort(body.errorMsg)
                            }

                        }
                    }

                })

            }
        }
    }

    /**
     * Builds a flat string map and serializes it with Gson into one JSON object. userName,
     * userPath and userLevel are fixed values, while the other fields come from the arguments plus
     * the device's Android id. For example, a giftNumber of 5 is stored as the string "5", so
     * every value in the JSON is a string.
     */
    fun pinjieGiftMessage(action: String, giftName: String, giftNumber: Int, giftType: String, message: String): String {
        val hashMap = HashMap<String, String>()
        hashMap["userName"] = "android"
        hashMap["userPath"] = ""
        hashMap["userLevel"] = "2"
        hashMap["action"] = action
        hashMap["giftName"] = giftName
        hashMap["giftNumber"] = giftNumber.toString() + ""
        hashMap["giftType"] = giftType
        hashMap["message"] = message
        // The `!!` throws if the fragment is not attached to a context when this is called.
        hashMap["clientId"] = Utils.getAndroidId(context!!)
        return Gson().toJson(hashMap)
    }
}
