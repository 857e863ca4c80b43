/*
 * Runs on the thread that the timer task starts and fetches the activity's group online member
 * count.
 */
package com.ellefen.www.ui

class CameraPushMainActivityRefreshNumberTaskRunnable(private val task: CameraPushMainActivityRefreshNumberTask) :
    Runnable {

    override fun run() {
        // Only Exception is caught and printed, so Errors still propagate out of the thread.
        try {
            task.activity.getGroupOnlineMemberCount()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
