package com.ellefen.www

import android.app.Application
import com.ellefen.www.util.ConfigKeep

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        ConfigKeep.init(this)
    }
}
