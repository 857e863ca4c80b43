/*
 * A timer task that starts a fresh thread on each tick to run RefreshNumberRunnable.
 */
package com.ellefen.www.ui

import java.util.TimerTask

class RefreshNumberTask(val activity: LivePlayerMainActivity) : TimerTask() {
    override fun run()  {
        Thread(RefreshNumberRunnable(this)).start();
    }

}
