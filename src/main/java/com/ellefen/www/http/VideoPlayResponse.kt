/*
 * Response for getVideo; data is a list of VideoPlay entries, or null.
 */
package com.ellefen.www.http

import com.ellefen.www.data.VideoPlay

class VideoPlayResponse : BaseResponse(){

    var data: ArrayList<VideoPlay>? = null
}
