/*
 * Handles the more-options menu for LivePlayerLMMainActivity. Record does nothing. Report opens a
 * dialog whose entered text goes to activity.report. Clear replaces the adapter's data with an
 * empty list.
 */
package com.ellefen.www.ui

class PointMoreCallback(private val activity: LivePlayerLMMainActivity) :
    PointMoreDialogFragment.OnCallback {
    override fun onClickRecord() {
    }

    override fun onClickReport() {
        val fragment = ReportDialogFragment()
        fragment.reportClickListener = object :
            ReportDialogFragment.ReportClickListener {
            override fun onClick(content: String) {
                activity.report(content)
            }
        }
        fragment.show(activity.supportFragmentManager, "CF")
    }

    override fun onClickClear() {
        activity.adapter.setNewData(ArrayList())
    }
}
