package com.ellefen.www.http

open class BaseResponse {
    var errorCode: String = ""
    var errorMsg: String= ""
    // Always derived from errorCode; the stored value is ignored
    var success: Boolean = false
        get() = errorCode == "0000"

    companion object {
        /**
         * An errorCode value that success treats as failure, since only "0000" succeeds.
         */
        const val TOKEN_EXPIRED = "0004"
    }


}
