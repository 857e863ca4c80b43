/*
 * Singleton message handler whose invoke ignores every LiveMessage passed to it.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.LiveMessage

object CameraPushMainActivityMainViewMessageHandler : ((LiveMessage) -> Unit) {
    override fun invoke(message: LiveMessage) {
    }
}
