package com.ellefen.www.http

import com.ellefen.www.data.GetAndriodVersionData

/**
 * Declared final, unlike its sibling response classes, so it cannot be subclassed.
 */
class GetAndriodVersionResponse : BaseResponse() {
    var data: GetAndriodVersionData? = null
}
