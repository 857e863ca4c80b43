/*
 * Response carrying a list of Banner entries, null until set.
 */
package com.ellefen.www.http

import com.ellefen.www.data.Banner

open class BannerResponse:BaseResponse() {
    var data: ArrayList<Banner>? = null
}
