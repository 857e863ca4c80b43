/*
 * Response for getDetail; Gson maps the body's data object into UserDetail.
 */
package com.ellefen.www.http

import com.ellefen.www.data.UserDetail

open class UserDetailResponse : BaseResponse() {
    var data: UserDetail ? =null
}
