/*
 * Calls refreshLive on the task's activity and prints the stack trace of any Exception rather than
 * letting it escape.
 */
package com.ellefen.www.ui

class RefreshLiveRunnable (private val task: RefreshLiveTask): Runnable {
    override fun run() {
        try {
            task.activity.refreshLive()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
