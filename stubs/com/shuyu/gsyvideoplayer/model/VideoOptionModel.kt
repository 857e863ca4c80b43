// Stand-in for GSYVideoPlayer's VideoOptionModel: one player option (category, name, value).
package com.shuyu.gsyvideoplayer.model

class VideoOptionModel private constructor(val category: Int, val name: String, val value: Any) {
    constructor(category: Int, name: String, value: String) : this(category, name, value as Any)
    constructor(category: Int, name: String, value: Int) : this(category, name, value as Any)
}
