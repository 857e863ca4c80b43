/*
 * Holds a pull URL and a push URL, both empty strings by default.
 */
package com.ellefen.www.data

class StreamUrl {
    var rtcPullUrl:String = ""
    var rtcPushUrl:String = ""
}
