/*
 * Response carrying a single Article as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.Article

open class ArticleResponse : BaseResponse(){
    var data: Article? = null
}
