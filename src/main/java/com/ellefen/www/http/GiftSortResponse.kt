/*
 * Response carrying a list of MyGift entries, null until set.
 */
package com.ellefen.www.http

import com.ellefen.www.data.MyGift

open class GiftSortResponse : BaseResponse(){
    var data:ArrayList<MyGift>?=null
}
