/*
 * Opens a moderation dialog for a chat message in the current room and sends its two choices back
 * to the activity. A blacklist choice calls blackRoom, and a ban calls bannedRoom with the chosen
 * type. Each call shows a fresh dialog tagged BD.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.LiveMessage

class LMBannedDialogAction(private val activity: LivePlayerLMMainActivity) :
    Function1<LiveMessage, Unit> {
    override fun invoke(liveMessage: LiveMessage) {
        val bannedFragment: BannedDialogFragment = BannedDialogFragment.newInstance(
            activity.mRoomId,
            liveMessage
        )
        bannedFragment.mOnCallback = object :
            BannedDialogFragment.OnCallback {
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
