/*
 * Response whose list of Live rooms starts empty rather than null.
 */
package com.ellefen.www.http

import com.ellefen.www.data.Live

open class LiveRoomListResponse : BaseResponse(){
    var data:ArrayList<Live> = arrayListOf()
}
