/*
 * Receives the group info requested after a member joins and shows that group's memberCount as
 * text in the activity's tvNum view.
 */
package com.ellefen.www.ui

import androidx.appcompat.widget.AppCompatTextView
import com.ellefen.www.R
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback

class MemberEnterGroupInfoCallback(private val listener: MemberChangeListener) : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
    override fun onSuccess(infoResults: List<V2TIMGroupInfoResult>?) {
        // Needs a non-null list with at least one result: a null list throws NullPointerException
        // and an empty one throws IndexOutOfBoundsException.
        infoResults!!.let {
            val groupInfo = it[0].groupInfo
            val num = groupInfo.memberCount
            val tvLiveOnlineNum: AppCompatTextView = listener.activity.findViewById(R.id.tvNum)
            tvLiveOnlineNum.setText(num.toString())
            println("tvLiveOnlineNum==$num")
        }
    }

    /**
     * Lookup errors leave the displayed count unchanged.
     */
    override fun onError(code: Int, desc: String?) {
    }
}
