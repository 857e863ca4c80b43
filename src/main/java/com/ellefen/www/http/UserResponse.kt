/*
 * Response shared by userLogin and both getUserById overloads; data is one User.
 */
package com.ellefen.www.http

import com.ellefen.www.data.User

open class UserResponse : BaseResponse() {

    var data: User ?= null
}
