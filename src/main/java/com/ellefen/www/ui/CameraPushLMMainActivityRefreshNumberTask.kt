/*
 * Timer task whose every run starts a new thread to refresh the online count.
 */
package com.ellefen.www.ui

import java.util.TimerTask

class CameraPushLMMainActivityRefreshNumberTask(val activity: CameraPushLMMainActivity) : TimerTask() {

    override fun run() {
        Thread(CameraPushLMMainActivityRefreshNumberTaskRunnable(this)).start()
    }
}
