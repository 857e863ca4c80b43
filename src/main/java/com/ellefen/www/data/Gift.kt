/*
 * One gift entry with its id, name, icon, coin value and add time.
 */
package com.ellefen.www.data

class Gift {
    var id:String = ""
    var name:String = ""
    var icon:String = ""
    var coin:String = ""
    var addTime:String = ""
}
