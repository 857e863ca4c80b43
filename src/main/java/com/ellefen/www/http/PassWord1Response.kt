/*
 * Stands apart from BaseResponse: a string code and string data, both empty by default.
 */
package com.ellefen.www.http

open class PassWord1Response {
    var code: String= ""
    var data: String= ""
}
