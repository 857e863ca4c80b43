/*
 * Shows a small dialog with three actions (report, clear and record) and forwards each tap to the
 * OnCallback held in mOnCallback. Every tap dismisses the dialog first and then calls the matching
 * callback method. When no callback is set, a tap only closes the dialog.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseDialogFragment

class PointMoreDialogFragment : BaseDialogFragment() {

    /**
     * Set by the caller before the dialog is shown; it may stay null, because every call on it is
     * null-safe.
     */
    var mOnCallback: PointMoreDialogFragment.OnCallback? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        frView = inflater.inflate(R.layout.dialog_point_more, null)

        val tvReport = frView.findViewById<TextView>(R.id.tvReport)
        val tvRecord = frView.findViewById<TextView>(R.id.tvRecord)
        val tvClear = frView.findViewById<TextView>(R.id.tvClear)
        tvReport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                mOnCallback?.onClickReport()
            }
        })
        tvClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                mOnCallback?.onClickClear()
            }
        })
        tvRecord.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                mOnCallback?.onClickRecord()
            }
        })
        return frView!!
    }

    /**
     * Implemented by the host to react to the chosen action; each method runs after dismiss has
     * already been called.
     */
    public interface OnCallback {
        fun onClickReport()
        fun onClickClear()
        fun onClickRecord()
    }

}
