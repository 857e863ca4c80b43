/*
 * Response carrying one CreateLive as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.CreateLive

open class CreateLiveResponse : BaseResponse(){
    var data:CreateLive?=null
}
