/*
 * Mutable pairing of a picture string with a selection flag, unselected by default.
 */
package com.ellefen.www.data

class Model {
    var pic = ""
    var isSelect = false
}
