/*
 * Base for tab pages. It inflates getLayoutId(), then, once the view exists, calls initView
 * followed by getDataFromServer. mContext is set in onAttach, so it is ready before any of these
 * run.
 */
package com.ellefen.www.ui.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * 标签页基类：onCreateView 加载 getLayoutId() 的布局，视图建好后 initView()、getDataFromServer()
 */
abstract class BaseFragment : Fragment() {

    lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        getDataFromServer()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun getDataFromServer()
}
