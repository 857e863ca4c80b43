/*
 * Response carrying a list of PKAnchor entries, null until set.
 */
package com.ellefen.www.http

import com.ellefen.www.data.PKAnchor

open class PkAnchorResponse : BaseResponse(){
    var data:ArrayList<PKAnchor>?=null
}
