/*
 * Calls getGroupOnlineMemberCount on the task's activity and prints the stack trace of any
 * Exception rather than letting it escape.
 */
package com.ellefen.www.ui

class RefreshOnlineNumberRunnable (private val task: RefreshOnlineNumberTask): Runnable {
    override fun run() {
        try {
            task.activity.getGroupOnlineMemberCount()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
