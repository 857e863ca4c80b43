/*
 * Keeps the tvNum text of LivePlayerLMMainActivity equal to the group's member count. Each member
 * join or leave starts a group-info lookup through the IM SDK, and the lookup's success callback
 * writes memberCount into the view. Lookup errors are ignored, so the shown number stays as it was
 * until the next event.
 */
package com.ellefen.www.ui

import androidx.appcompat.widget.AppCompatTextView
import com.ellefen.www.R
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

/**
 * 群成员进出时刷新在线人数
 */
class InitializeGroupListener(private val activity: LivePlayerLMMainActivity):V2TIMGroupListener() {

    override fun onMemberEnter(groupID: String?, memberList: MutableList<V2TIMGroupMemberInfo>?) {
        super.onMemberEnter(groupID, memberList)
        println("onMemberEnter")
        val list = ArrayList<String>()
        // A null group ID is sent as an empty string rather than dropped, so the lookup list
        // always holds exactly one entry.
        list.add(groupID ?: "")
        V2TIMManager.getGroupManager().getGroupsInfo(list, object : V2TIMValueCallback<MutableList<V2TIMGroupInfoResult>> {
            override fun onSuccess(result: MutableList<V2TIMGroupInfoResult>?) {
                // Only the first entry is read, which matches the single ID requested above.
                val groupInfo = result!![0].groupInfo
                // 群信息
                val memberCount = groupInfo.memberCount
                // The view is looked up again on every update instead of being kept in a field.
                activity.findViewById<AppCompatTextView>(R.id.tvNum).text = memberCount.toString()
                println("tvLiveOnlineNum==" + memberCount)
            }
            override fun onError(code: Int, desc: String?) {

            }
        })
    }

    override fun onMemberLeave(groupID: String?, member: V2TIMGroupMemberInfo?) {
        super.onMemberLeave(groupID, member)
        println("onMemberLeave" + member!!.userID)
        val list = ArrayList<String>()
        list.add(groupID ?: "")
        // This is the same lookup and update as on enter.
        V2TIMManager.getGroupManager().getGroupsInfo(list, object : V2TIMValueCallback<MutableList<V2TIMGroupInfoResult>> {
            override fun onSuccess(result: MutableList<V2TIMGroupInfoResult>?) {
                val groupInfo = result!![0].groupInfo
                // 群信息
                val memberCount = groupInfo.memberCount
                activity.findViewById<AppCompatTextView>(R.id.tvNum).text = memberCount.toString()
                println("tvLiveOnlineNum==" + memberCount)
            }
            override fun onError(code: Int, desc: String?) {

            }
        })
    }
}
