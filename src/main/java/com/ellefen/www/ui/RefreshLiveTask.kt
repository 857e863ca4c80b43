/*
 * TimerTask that, on each tick, starts a new thread running RefreshLiveRunnable for its activity.
 */
package com.ellefen.www.ui

import java.util.TimerTask

/**
 * 刷新直播状态
 */
class RefreshLiveTask (val activity: LivePlayerLMMainActivity) : TimerTask() {
    override fun run() {
        Thread(RefreshLiveRunnable(this)).start()
    }
}
