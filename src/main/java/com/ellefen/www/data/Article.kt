/*
 * Plain holder for an article's title, body text and add time.
 */
package com.ellefen.www.data

class Article {
    var title:String = ""
    var content:String = ""
    var addtime:String = ""
}
