/*
 * User profile where strings default empty and isAnchor false; roles and team start as empty
 * lists, not null, while userGrade starts null. Money and point figures are held as strings.
 */
package com.ellefen.www.data

import java.util.ArrayList

class User {
    var extension:String = ""
    var userId:String = ""  //用户id
    var userName:String = ""
    var nickName:String = ""
    var realName:String = ""  //真实姓名
    var headUrl:String = ""
    var gender:String = ""
    var telephone:String = ""
    var addTime:String = ""
    var Authentication:String = ""
    var userSig:String = ""

    var roles:ArrayList<Role> = ArrayList()  //用户角色信息
    var team:ArrayList<Team> = ArrayList()  //团队（矩阵）信息

    /**
     * Nested role with only name and id, separate from the top-level Role class in this package.
     */
    class Role{
        var name:String = ""
        var id:String = ""
    }

    var isAnchor:Boolean = false   //是否是主播
    var mqttSign:String = ""  //mqtt用户标识
    var totalRecharge:String = ""  //累计充值
    var point:String = ""  //积分
    var totalPoint:String = ""  //累计积分
    var balance:String = ""  //余额
    var money:String = ""  //总资金
    var userGrade:Grade? = null // 我的等级信息
}
