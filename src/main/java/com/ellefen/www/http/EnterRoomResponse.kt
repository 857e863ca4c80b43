/*
 * Response carrying one EnterRoom as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.EnterRoom

open class EnterRoomResponse : BaseResponse(){
    var data:EnterRoom?=null
}
