/*
 * Refreshes the activity's online member count, printing any exception instead of letting it
 * escape the thread.
 */
package com.ellefen.www.ui

class RefreshNumberRunnable(val task: RefreshNumberTask) : Runnable {
    override fun run() {
        try {
            task.activity.getGroupOnlineMemberCount()
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

}
