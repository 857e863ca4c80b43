/*
 * Image entry, either local or remote, with its paths and a placeholder.
 */
package com.ellefen.www.data

class ImageBean {
    enum class ImageType {
        LOCAL,
        REMOTE
    }

    var isOld = false
    var imageType = ImageType.LOCAL
    var path: String = ""
    var remotePath: String = ""
    var fileName: String = ""
    var placeholder: String = ""
    /**
     * For example, the path "/a/b.c.jpg" gives "b".
     */
    val name: String
        get() = path.substringAfterLast("/").substringBefore(".")
}
