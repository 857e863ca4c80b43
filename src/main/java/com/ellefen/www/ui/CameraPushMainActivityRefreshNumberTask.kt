/*
 * Timer task whose every run starts a new thread to refresh the online count.
 */
package com.ellefen.www.ui

import java.util.TimerTask

class CameraPushMainActivityRefreshNumberTask(val activity: CameraPushMainActivity) : TimerTask() {

    override fun run() {
        Thread(CameraPushMainActivityRefreshNumberTaskRunnable(this)).start()
    }
}
