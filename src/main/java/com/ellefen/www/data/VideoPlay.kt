package com.ellefen.www.data

/**
 * 视频
 */
class VideoPlay {
    //视频地址
    var url:String = ""
}
