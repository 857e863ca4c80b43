/*
 * Response carrying a list of Invest entries, null until set.
 */
package com.ellefen.www.http

import com.ellefen.www.data.Invest

open class InvestResponse : BaseResponse(){
    var data:ArrayList<Invest>?=null
}
