/*
 * Response for sendCode; Gson reads data as a plain String, or leaves it null.
 */
package com.ellefen.www.http

/**
 * 发送消息返回
 */

class SendMessageResponse : BaseResponse() {

    var data: String ? =null

}
