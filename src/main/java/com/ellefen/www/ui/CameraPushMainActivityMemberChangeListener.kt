/*
 * Reacts to members joining or leaving the IM group by querying that group's info. It hands the
 * result to the enter or leave callback, and each callback writes the member count into the
 * activity's tvNum view. Each listener therefore holds the activity for those callbacks.
 */
package com.ellefen.www.ui

import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager

class CameraPushMainActivityMemberChangeListener(val activity: CameraPushMainActivity) : V2TIMGroupListener() {

    override fun onMemberEnter(groupID: String?, memberList: MutableList<V2TIMGroupMemberInfo>?) {
        super.onMemberEnter(groupID, memberList)
        // A null groupID is replaced with an empty string, so the query still runs rather than
        // being skipped.
        V2TIMManager.getGroupManager()
            .getGroupsInfo(mutableListOf(groupID ?: ""), CameraPushMainActivityOnMemberEnterCallback(this))
    }

    override fun onMemberLeave(groupID: String?, member: V2TIMGroupMemberInfo?) {
        super.onMemberLeave(groupID, member)
        V2TIMManager.getGroupManager()
            .getGroupsInfo(mutableListOf(groupID ?: ""), CameraPushMainActivityOnMemberLeaveCallback(this))
    }
}
