/*
 * Holds a role's fields as strings, each empty until assigned.
 */
package com.ellefen.www.data

class Role {
    var id:String = ""
    var name:String = ""
    var authorize:String = ""
    var addTime:String = ""
    var creatorId:String = ""
    var systemLevel:String = ""
}
