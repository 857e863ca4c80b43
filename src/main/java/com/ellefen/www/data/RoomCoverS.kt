/*
 * Two image strings, suspendImg and stopImg, both empty until set.
 */
package com.ellefen.www.data

/**
 * 直播间封面
 */
class RoomCoverS {
    var suspendImg:String = ""
    var stopImg:String = ""
}
