/*
 * Response shared by getLmStreamUrl and getPkStreamUrl, carrying one StreamUrl in data.
 */
package com.ellefen.www.http

import com.ellefen.www.data.StreamUrl

open class StreamUrlResponse : BaseResponse() {
    var data: StreamUrl? = null
}
