/*
 * Shows a moderation dialog for the sender of one live-chat message in a given room, with a block
 * action and a ban/unban toggle. newInstance stores the message and the room id before the view is
 * built. onCreateView binds the views, fills in the avatar, name and level from the message, then
 * calls getBannedList. That request checks the room's banned ids for the message's userId, sets
 * hasBaned and relabels the ban button. Both action clicks report through mOnCallback, if one is
 * set, and then dismiss the dialog.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.http.BannedListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseDialogFragment
import com.ellefen.www.ui.loader.LatteLoader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BannedDialogFragment : BaseDialogFragment() {

    var tvName: TextView? = null
    var tvLevel: TextView? = null
    var tvLaH: TextView? = null
    var tvBanned: TextView? = null
    var ivClose: ImageView? = null
    var ivHead: ImageView? = null
    /**
     * Set by newInstance. The header is only filled when this is non-null, and every click and the
     * banned-list check read its userId.
     */
    var message: LiveMessage? = null
    /**
     * Room whose banned list is fetched; it stays empty unless set through newInstance.
     */
    var mRoomId: String = ""
    /**
     * True only after a response body lists message.userId. It decides both the button label and
     * the type passed to onClickBanned.
     */
    var hasBaned = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_live_banned, null)
        setFrView(view)

        tvName = frView.findViewById(R.id.tvName)
        tvLevel = frView.findViewById(R.id.tvLevel)
        tvLaH = frView.findViewById(R.id.tvLaH)
        tvBanned = frView.findViewById(R.id.tvBanned)
        tvLaH!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (mOnCallback!= null) {
                    mOnCallback!!.onClickLaHei(message!!.userId)
                }
                dismiss()
            }
        })
        tvBanned!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (mOnCallback!= null) {
                    // Example: if the fetched list holds this userId, hasBaned is true and type 2
                    // is sent. Otherwise type 1 is sent, and that includes any click made before
                    // the response arrives.
                    val type = if (hasBaned) 2 else 1
                    mOnCallback!!.onClickBanned(message!!.userId, type)
                }
                dismiss()
            }
        })

        ivHead = frView.findViewById(R.id.ivHead)

        ivClose = frView.findViewById(R.id.ivClose)
        ivClose!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        if (message != null) {
            Glide.with(context!!)
                .load(message!!.userPath)
                .apply(Config.optionHeadUrl)
                .into(ivHead!!)
            tvName!!.text = message!!.nickName
            // A null grade shows as an empty level rather than the text "null".
            tvLevel!!.text = if (message!!.grade == null) "" else message!!.grade;
        }

        // Runs each time the view is created, so a recreated dialog fetches the list again.
        getBannedList()
        return frView
    }

    interface OnCallback {
        fun onClickLaHei(userId:String)

        /**
         * type 1 禁言 2 解禁
         */
        fun onClickBanned(userId:String, type: Int)
    }

    /**
     * Optional listener; while it is null, both action buttons only dismiss the dialog.
     */
    var mOnCallback : OnCallback? = null

    companion object {
        fun newInstance(mRooId: String, message: LiveMessage): BannedDialogFragment {
            val fragment = BannedDialogFragment()
            fragment.message = message
            fragment.mRoomId = mRooId
            return fragment
        }
    }

    fun getBannedList() {
        LatteLoader.showLoading(context)
        RetrofitService.getInstance().getBannedList(mRoomId).enqueue(object : Callback<BannedListResponse> {
            override fun onResponse(call: Call<BannedListResponse>, response: Response<BannedListResponse>) {
                LatteLoader.stopLoading()
                // The loader is already stopped above, so an empty body exits without touching
                // hasBaned or the label.
                val body = response.body() ?: return
                // Reset before the scan so that the result reflects only this response.
                hasBaned = false
                if (body!!.data != null && body!!.data!!.size > 0) {
                    for (item in body.data!!) {
                        // Entries are compared with userId by string equality, and a match
                        // anywhere in the list marks the user as banned.
                        if (item == message!!.userId) {
                            hasBaned = true
                        }
                    }
                }
                if (hasBaned) {
                    tvBanned!!.text = "解除禁言"
                } else {
                    tvBanned!!.text = "禁言TA"
                }
            }

            // On failure, as on an error status, the label keeps its layout default and hasBaned
            // stays false.
            override fun onFailure(call: Call<BannedListResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

        })
    }
}
