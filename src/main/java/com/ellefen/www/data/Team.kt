package com.ellefen.www.data

class Team {
    /**
     * Both fields start as empty strings rather than null.
     */
    var name:String = ""
    var icon:String = ""
}
