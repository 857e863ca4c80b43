/*
 * Group message listener whose text handler only calls the base implementation, so received group
 * text messages get no handling beyond the base listener's.
 */
package com.ellefen.www.ui

import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener

class CameraPushMainActivityQuitMsgListener : V2TIMSimpleMsgListener() {

    override fun onRecvGroupTextMessage(
        msgID: String,
        groupID: String,
        sender: V2TIMGroupMemberInfo,
        text: String
    ) {
        super.onRecvGroupTextMessage(msgID, groupID, sender, text)
    }

}
