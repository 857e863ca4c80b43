/*
 * Turns a chat message into a moderation dialog: invoking it opens a fragment for that message in
 * the activity's current room and routes the dialog's blacklist and ban clicks back to the
 * activity.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.LiveMessage

class BannedDialogAction(private val activity: LivePlayerMainActivity) : (LiveMessage) -> Unit {
    override fun invoke(liveMessage: LiveMessage) {
        val bannedFragment = BannedDialogFragment.newInstance(activity.mRoomId, liveMessage)
        bannedFragment.mOnCallback = object : BannedDialogFragment.OnCallback {
            override fun onClickLaHei(userId: String) {
                activity.blackRoom(userId)
            }

            override fun onClickBanned(userId: String, type: Int) {
                activity.bannedRoom(userId, type)
            }
        }
        bannedFragment.show(activity.supportFragmentManager, "BD")
    }
}
