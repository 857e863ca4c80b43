/*
 * Mutable anchor entry with a string status and an isCheck flag, false by default.
 */
package com.ellefen.www.data

class PKAnchor {
    var userId = ""
    var userPath = ""
    var userName = ""
    var nickName = ""
    var status = ""
    var isCheck = false
}
