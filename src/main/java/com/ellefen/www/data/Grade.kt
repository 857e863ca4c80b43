/*
 * A grade entry with an order amount, name, image URL and key.
 */
package com.ellefen.www.data

class Grade {
    var orderAmount:String = ""
    var name:String = ""
    var imgUrl:String = ""
    var key:String = ""
}
