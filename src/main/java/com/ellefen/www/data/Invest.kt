/*
 * Invest record with an id, money, coin amount and review status.
 */
package com.ellefen.www.data

class Invest {
    var id:String = ""
    var money:String = ""
    var coin:String = ""
    var status:String = "" //0-待审核1-审核通过2-审核不通过
}
