/*
 * Runs on the thread that the timer task starts and asks the activity for the group's online
 * member count.
 */
package com.ellefen.www.ui

class CameraPushLMMainActivityRefreshNumberTaskRunnable(private val task: CameraPushLMMainActivityRefreshNumberTask) :
    Runnable {

    override fun run() {
        // runCatching catches any Throwable and prints it, so a failure only ends this run and not
        // later timer runs.
        kotlin.runCatching {
            task.activity.getGroupOnlineMemberCount()
        }.onFailure {
            it.printStackTrace()
        }
    }
}
