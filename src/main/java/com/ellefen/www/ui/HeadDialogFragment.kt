/*
 * Shows a dialog with one user's avatar, nickname and description, loaded from the server by id.
 * newInstance puts the id in the arguments, and onCreateView reads it back, binds the views, wires
 * the close button and starts the request when the id is not empty. The request runs
 * asynchronously. Its callback fills the bound views only if the fragment is still added when the
 * reply arrives. Failures are ignored, so the views keep whatever the layout shows.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.UserResponse
import com.ellefen.www.ui.common.BaseDialogFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HeadDialogFragment : BaseDialogFragment() {

    companion object {
        /**
         * Keeps anchorId in the arguments, which Android restores with a recreated dialog;
         * leaving it empty skips the lookup in onCreateView.
         */
        fun newInstance(anchorId: String): HeadDialogFragment {
            val headDialogFragment = HeadDialogFragment()
            headDialogFragment.arguments = Bundle().apply { putString("anchorId", anchorId) }
            return headDialogFragment
        }
    }

    /**
     * These views are bound in onCreateView and later dereferenced with !! by the response
     * callback, so they must be set before getUserByAnthorId runs.
     */
    var tvName: TextView? = null
    var tvInfo: TextView? = null
    var ivClose: ImageView? = null
    var ivHead: ImageView? = null
    var anchorId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        frView = inflater.inflate(R.layout.dialog_live_head, null)
        // Missing arguments or a missing key fall back to "", which keeps anchorId non-null and
        // makes the check below skip the request.
        anchorId = arguments?.getString("anchorId") ?: ""
        tvName = frView.findViewById(R.id.tvName)
        tvInfo = frView.findViewById(R.id.tvInfo)
        ivHead = frView.findViewById(R.id.ivHead)
        ivClose = frView.findViewById(R.id.ivClose)
        ivClose!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // With an empty id no request is made and the layout's default content stays visible.
        if (!TextUtils.isEmpty(anchorId)) {
            getUserByAnthorId()
        }
        return frView
    }

    /**
     * Sends the request on Retrofit's queue and returns at once; onResponse runs later on the
     * callback thread and relies on the view fields already being bound.
     */
    fun getUserByAnthorId() {
        RetrofitService.getInstance().getUserById(anchorId)
            .enqueue(object : Callback<UserResponse> {
                override fun onFailure(call: Call<UserResponse>, t: Throwable) {

                }

                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    // The reply can come after the dialog is dismissed, and then context!! and the
                    // view updates would run against a detached fragment.
                    if (!isAdded) return
                    // For an unsuccessful HTTP response body() is null, and a null data field is
                    // skipped too, so either case leaves the views unchanged.
                    var userResponse = response.body()
                    userResponse?.let {
                        var userInfoBean = it.data
                        userInfoBean?.let {
                            Glide.with(context!!)
                                .load(userInfoBean.headUrl)
                                .apply(Config.optionHeadUrl)
                                .into(ivHead!!)
                            tvName!!.text = it.nickName
                            // A null or empty extension shows a fixed placeholder text instead of
                            // the description.
                            if (TextUtils.isEmpty(it!!.extension)) {
                                tvInfo!!.setText("暂无主播简介")
                            } else {
                                tvInfo!!.setText(it!!.extension)
                            }
                        }
                    }
                }
            })
    }


}
