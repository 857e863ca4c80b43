/*
 * Keeps an on-screen member count current. Each member enter or leave event triggers a group info
 * lookup, and that lookup's callback writes memberCount into the activity's view.
 */
package com.ellefen.www.ui

import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager

class MemberChangeListener(val activity: CameraPushLMMainActivity) : V2TIMGroupListener() {
    override fun onMemberEnter(groupID: String?, memberList: MutableList<V2TIMGroupMemberInfo>?) {
        super.onMemberEnter(groupID, memberList)
        // A null groupID is sent as an empty string inside a one-element list.
        V2TIMManager.getGroupManager()
            .getGroupsInfo(ArrayList<String>().apply { add(groupID ?: "") },
                MemberEnterGroupInfoCallback(this)
            )
    }

    override fun onMemberLeave(groupID: String?, member: V2TIMGroupMemberInfo?) {
        super.onMemberLeave(groupID, member)
        V2TIMManager.getGroupManager()
            .getGroupsInfo(ArrayList<String>().apply { add(groupID ?: "") },
                MemberLeaveGroupInfoCallback(this)
            )
    }
}
