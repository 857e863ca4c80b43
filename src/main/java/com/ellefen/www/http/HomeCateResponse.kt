/*
 * Response carrying a list of HomeCate entries, null until set.
 */
package com.ellefen.www.http

import com.ellefen.www.data.HomeCate

open class HomeCateResponse : BaseResponse(){
    var data: ArrayList<HomeCate>?= null
}
