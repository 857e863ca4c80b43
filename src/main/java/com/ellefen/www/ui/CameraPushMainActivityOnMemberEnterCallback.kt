/*
 * Receives the group info fetched after a member enters and shows the group's member count in the
 * activity's tvNum view, then prints it.
 */
package com.ellefen.www.ui

import androidx.appcompat.widget.AppCompatTextView
import com.ellefen.www.R
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback

class CameraPushMainActivityOnMemberEnterCallback(private val listener: CameraPushMainActivityMemberChangeListener) :
    V2TIMValueCallback<List<V2TIMGroupInfoResult>> {

    override fun onSuccess(infoResults: List<V2TIMGroupInfoResult>?) {
        // Only the first result is read, matching the single group ID that was requested. A null
        // list throws, and an empty list throws IndexOutOfBoundsException.
        val info = infoResults!![0].groupInfo
        val count: Int = info.memberCount
        val tvNum: AppCompatTextView = listener.activity.findViewById(R.id.tvNum)
        tvNum.text = count.toString()
        println("tvLiveOnlineNum==$count")
    }

    override fun onError(code: Int, desc: String?) {
    }
}
