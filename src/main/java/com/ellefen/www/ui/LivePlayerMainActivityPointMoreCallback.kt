/*
 * Handles choices from the live player's options dialog: clearing empties the activity's list
 * adapter, reporting opens a report dialog that hands the entered text to the activity, and record
 * does nothing.
 */
package com.ellefen.www.ui

class LivePlayerMainActivityPointMoreCallback(private val activity: LivePlayerMainActivity) :
    PointMoreDialogFragment.OnCallback {
    override fun onClickRecord() {

    }

    override fun onClickClear() {
        activity.adapter.setNewData(arrayListOf())
    }

    override fun onClickReport() {
        val reportDialogFragment = ReportDialogFragment()
        reportDialogFragment.reportClickListener = object : ReportDialogFragment.ReportClickListener {
            override fun onClick(content: String) {
                activity.report(content)
            }
        }
        reportDialogFragment.show(activity.supportFragmentManager, "CF")
    }
}
