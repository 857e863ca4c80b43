package com.ellefen.www

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.ellefen.www.util.ConfigKeep

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        ConfigKeep.init(this)
        // utilcode (ToastUtils, AppUtils) starts from the provider its manifest brings, which this build doesn't merge
        Utils.init(this)
    }
}
