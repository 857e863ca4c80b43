/*
 * Lets the user choose audio or video, or cancel, and reports the choice through OnCallback. Each
 * option button first dismisses the dialog and then calls the matching callback method. Cancel
 * only dismisses. The caller must assign mOnCallback before a tap, or the choice is not passed on.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseDialogFragment

class LianMaiApplyDialogFragment : BaseDialogFragment() {

    /**
     * While this is null, the audio and video buttons just close the dialog.
     */
    var mOnCallback: OnCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        frView = inflater.inflate(R.layout.dialog_lianmai_apply, null)
        var tvAudio = frView!!.findViewById<TextView>(R.id.tvAudio)
        var tvVideo = frView!!.findViewById<TextView>(R.id.tvVideo)
        var txtCancel = frView.findViewById<TextView>(R.id.txtCancel)
        tvAudio.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                mOnCallback?.let { it.onClickAudio() }
            }
        })
        txtCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        tvVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                mOnCallback?.let { it.onClickVideo() }
            }
        })
        return frView
    }

    /**
     * Implemented by the host to act on the chosen mode, with one method for each option.
     */
    interface OnCallback {
        fun onClickAudio()
        fun onClickVideo()
    }
}
