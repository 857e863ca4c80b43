/*
 * Fragment that shows the shared empty-view layout and does no view setup or server loading.
 */
package com.ellefen.www.ui

import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseFragment

class EmptyFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.include_empty_view
    }

    override fun initView() {
    }

    override fun getDataFromServer() {
    }
}
