/*
 * Common response fields; success reads true only when errorCode equals "0000".
 */
package com.ellefen.www.data

open class BaseResponse {
    var success:Boolean = false
        get() = field.run { errorCode == "0000" }
    var errorMsg:String = ""
    var errorCode:String = ""
}
