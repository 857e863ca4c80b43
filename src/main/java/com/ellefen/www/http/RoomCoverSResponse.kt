/*
 * Response for getLiveRoomCoverSetting; Gson puts the single RoomCoverS payload in data.
 */
package com.ellefen.www.http

import com.ellefen.www.data.RoomCoverS

open class RoomCoverSResponse : BaseResponse() {
    var data: RoomCoverS? = null
}
