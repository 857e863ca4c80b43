/*
 * Danmaku parser whose parse returns a new empty Danmakus collection on every call, so no items
 * are loaded.
 */
package com.ellefen.www.ui

import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser

class CameraPushMainActivityInitDanmuParser : BaseDanmakuParser() {
    override fun parse(): IDanmakus {
        return Danmakus()
    }
}
