package com.ellefen.www.data

/**
 * Every field defaults to an empty string until it is assigned.
 */
class CreateLive {
     var roomId :String = ""//房间ID
     var pullUrl:String = ""//拉流	{roomId}
     var pushUrl:String = ""//推流    	{roomId}
     var playUrl:String = ""//旁路播放地址    	{roomId}
}
