/*
 * Home category with an id, name, pictures and a parent category id.
 */
package com.ellefen.www.data

class HomeCate {

    var id: String = ""
    var name: String = ""
    var pictures: String = ""
    var parentid: String = ""
}
