/*
 * Serializable team entry with name and icon strings, empty by default.
 */
package com.ellefen.www.data

import java.io.Serializable

class Team : Serializable {
    var name:String = ""
    var icon:String = ""
}
