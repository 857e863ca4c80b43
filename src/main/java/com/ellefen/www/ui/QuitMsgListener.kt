/*
 * Simple message listener whose only override passes group text messages straight to the base
 * V2TIMSimpleMsgListener handler and adds nothing of its own.
 */
package com.ellefen.www.ui

import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener

class QuitMsgListener : V2TIMSimpleMsgListener() {
    override fun onRecvGroupTextMessage(
        msgID: String,
        groupID: String,
        sender: V2TIMGroupMemberInfo,
        text: String
    ) {
        super.onRecvGroupTextMessage(msgID, groupID, sender, text)
    }
}
