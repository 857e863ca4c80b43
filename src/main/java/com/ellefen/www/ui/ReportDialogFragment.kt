/*
 * Dialog that offers eight fixed report reasons plus a cancel row. Tapping a reason dismisses the
 * dialog and passes that row's visible text to the host through reportClickListener, while cancel
 * only dismisses.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseDialogFragment

class ReportDialogFragment() : BaseDialogFragment(), View.OnClickListener {

    /**
     * The host must set this before a reason is tapped; while it is null, taps on the reasons do
     * nothing, not even dismiss.
     */
    public var reportClickListener: ReportClickListener? = null

    public interface ReportClickListener {
        fun onClick(content: String)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated root is kept in frView from the base class and returned as the dialog's
        // content.
        frView = inflater.inflate(R.layout.dialog_report_fragment, null)
        frView.findViewById<TextView>(R.id.tvCancle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }

        })
        frView.findViewById<TextView>(R.id.tv1).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv2).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv3).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv4).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv5).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv6).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv7).setOnClickListener(this)
        frView.findViewById<TextView>(R.id.tv8).setOnClickListener(this)
        return frView
    }

    /**
     * The reported string is the TextView's displayed text, so editing the labels in the layout
     * changes what the listener receives. dismiss runs before the callback.
     */
    override fun onClick(v: View) {
        reportClickListener?.let {
            dismiss()
            it.onClick((v as TextView).text.toString())
        }
    }
}
