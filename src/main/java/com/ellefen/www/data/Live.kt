/*
 * Mutable holder for one live room record; each field defaults to an empty string or zero, and
 * headUrl is the only field typed as nullable.
 */
package com.ellefen.www.data

class Live {
    var id = ""
    var anchorId = ""
    var title = ""
    var headUrl: String? = null
    var status = 0
    var addTime = ""
    var closeTime = ""
    var pushUrl = ""
    var pullUrl = ""
    var playUrl = ""
    var liveImg = ""
    var flvPlayUrl = ""
    var callType = ""
    var targetRoomId = ""
    var targetUserId = ""
    var poster = ""
    var maxOnlineNum = 0
    var onlineNum = 0
    var commentNum = 0
    var giftNum = 0
    var saleNum = 0
    var password = ""
    var assistant = 0//  是否是助播
    var needCall = 0
}
