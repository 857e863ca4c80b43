/*
 * Base screen where subclasses supply only a layout id and a setup step. findViewById works inside
 * initView because setContentView has already run.
 */
package com.ellefen.www.ui.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 页面基类：先设置 getViewLayoutId() 的布局，再 initView()
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getViewLayoutId())
        initView()
    }

    abstract fun getViewLayoutId(): Int

    abstract fun initView()
}
