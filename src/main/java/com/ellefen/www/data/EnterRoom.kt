/*
 * Room details for entering a live session: stream and playback URLs, counters, anchor and target
 * ids, plus locally set chat options.
 */
package com.ellefen.www.data

class EnterRoom {
    var commentNum: Int = 0
    var giftNum: Int = 0
    var id: String = ""
    var addTime: String = ""
    /**
     * Null until set, unlike the other counters, which start at zero.
     */
    var level: Int? = null
    var rtmpPlayUrl: String = ""
    var playbackUrl: String = ""
    var preHeatPoster: String = ""
    var liveImg: String = ""
    var title: String = ""
    var playUrl: String = ""
    var pullUrl: String = ""
    var poster: String = ""
    var status: String = ""
    var flvPlayUrl: String = ""
    var pushUrl: String = ""
    var grade: String = ""
    var onlineNum: Int = 0//在线人数
    var maxOnlineNum: Int = 0//历史高峰
    var saleNum: Int = 0//进货数目
    var anchorId:String = ""//主播id
    var targetUserId: String = "" //本地特有属性
    var targetRoomId: String = ""//房间号
    var needCall: Int = 1//是否显示直播聊天按钮，1是，2否  本地特有属性
    var callType: String = ""//聊天类型 本地特有属性
}
