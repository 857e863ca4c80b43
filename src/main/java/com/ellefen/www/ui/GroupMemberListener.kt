/*
 * Keeps the activity's member-count label in step with an instant-messaging group. On each join or
 * leave event it asks the group manager for that group's info and writes the returned member count
 * into the tvNum view. Both handlers build the same one-item request and callback, so the label
 * shows the server's count rather than a locally kept tally. Errors from the lookup are dropped,
 * leaving the last shown count on screen.
 */
package com.ellefen.www.ui

import androidx.appcompat.widget.AppCompatTextView
import com.ellefen.www.R
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

class GroupMemberListener(private val activity: LivePlayerMainActivity) : V2TIMGroupListener() {
    override fun onMemberEnter(groupID: String?, memberList: MutableList<V2TIMGroupMemberInfo>?) {
        super.onMemberEnter(groupID, memberList)
        val groupList: ArrayList<String> = arrayListOf()
        // A null group ID is replaced rather than skipped, so the lookup is still made with one
        // entry.
        groupList.add(groupID ?: "")
        V2TIMManager.getGroupManager().getGroupsInfo(
            groupList,
            object : V2TIMValueCallback<MutableList<V2TIMGroupInfoResult>> {
                override fun onError(code: Int, desc: String?) {
                }

                override fun onSuccess(result: MutableList<V2TIMGroupInfoResult>?) {
                    // Only the first result is read, matching the single group requested; a count
                    // of 12 is shown as "12".
                    val memberCount = result!![0].groupInfo.memberCount
                    activity.findViewById<AppCompatTextView>(R.id.tvNum).text =
                        "$memberCount"
                    println("tvLiveOnlineNum==$memberCount")
                }

            })
    }

    override fun onMemberLeave(groupID: String?, member: V2TIMGroupMemberInfo?) {
        super.onMemberLeave(groupID, member)
        val groupList: ArrayList<String> = arrayListOf()
        groupList.add(groupID ?: "")
        V2TIMManager.getGroupManager().getGroupsInfo(
            groupList,
            object : V2TIMValueCallback<MutableList<V2TIMGroupInfoResult>> {
                override fun onError(code: Int, desc: String?) {
                }

                override fun onSuccess(result: MutableList<V2TIMGroupInfoResult>?) {
                    val memberCount = result!![0].groupInfo.memberCount
                    activity.findViewById<AppCompatTextView>(R.id.tvNum).text =
                        "$memberCount"
                    println("tvLiveOnlineNum==$memberCount")
                }

            })
    }
}
