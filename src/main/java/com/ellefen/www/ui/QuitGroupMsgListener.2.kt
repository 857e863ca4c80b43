package com.ellefen.www.ui

import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener

class QuitGroupMsgListener : V2TIMSimpleMsgListener() {
    /**
     * 收到群消息
     *
     * @param msgID       消息 ID
     * @param groupID     如果是群消息，表示群 ID
     * @param sender      消息发送者信息
     * @param textContent 文本消息内容
     */
    override fun onRecvGroupTextMessage(
        msgID: String,
        groupID: String,
        sender: V2TIMGroupMemberInfo,
        textContent: String
    ) {
        // Delegates to the base listener, so group text messages get no handling of their own
        // here.
        super.onRecvGroupTextMessage(msgID, groupID, sender, textContent)


    }
}
