package com.ellefen.www.ui

import com.ellefen.www.data.LiveMessage

/**
 * Handler that discards every LiveMessage passed to it.
 */
object CameraPushMainActivityInitMainView1 : ((LiveMessage) -> Unit) {
    override fun invoke(p1: LiveMessage) {
    }
}
