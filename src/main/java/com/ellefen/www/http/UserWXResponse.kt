/*
 * Response for wxOAuth and wxOAuthAndBind. data is typed Any, so Gson builds plain maps, lists,
 * numbers or strings.
 */
package com.ellefen.www.http

open class UserWXResponse : BaseResponse() {

    var data: Any?= null
}
