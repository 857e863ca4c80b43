/*
 * Timer task that starts a new thread running RefreshOnlineNumberRunnable each time it fires.
 */
package com.ellefen.www.ui

import java.util.TimerTask

/**
 * 刷新在线人数
 */
class RefreshOnlineNumberTask(val activity: LivePlayerLMMainActivity) : TimerTask() {
    override fun run() {
        Thread(RefreshOnlineNumberRunnable(this)).start()
    }
}
