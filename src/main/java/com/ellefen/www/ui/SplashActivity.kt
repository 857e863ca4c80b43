/*
 * Shows the splash layout, then after 2000 ms opens MainTabActivity and finishes itself so Back
 * does not return here.
 */
package com.ellefen.www.ui

import android.content.Intent
import android.os.Handler

import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseActivity

/**
 * 启动页，延时后进入主页
 */
class SplashActivity : BaseActivity() {

    override fun initView() {
        Handler().postDelayed({
            startActivity(Intent(this, MainTabActivity::class.java))
            finish()
        }, 2000)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_splash
    }
}
