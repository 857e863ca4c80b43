/*
 * Serializable mutable record for one live message with sender, text and gift fields; grade is the
 * only nullable field.
 */
package com.ellefen.www.data

import java.io.Serializable
import java.util.ArrayList

class LiveMessage:Serializable {
    var action:String = ""
    var clientId = ""
    var userId = ""
    var userName = "" //用户名
    var nickName = "" //用户昵称
    var userPath = "" //用户头像
    var message = "" //弹幕消息内容
    var giftName = "" // 礼物名称
    var giftType = "" //礼物类型
    var giftNumber = "" //礼物数量

    /**
     * Starts empty; serializing a non-empty list needs Team to be Serializable too.
     */
    var team = ArrayList<Team>()

    var admin = false //是否服务器管理员
    var grade:String? = null //用户等级
    var isWindow = false
    var productId = ""
    var userLevel = 0 //用户等级详情

}
