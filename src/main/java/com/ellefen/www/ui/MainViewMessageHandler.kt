/*
 * Singleton (LiveMessage) -> Unit function that ignores each message passed in.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.LiveMessage

object MainViewMessageHandler : (@ParameterName(name = "message") LiveMessage) -> Unit {

    override fun invoke(message: LiveMessage) {
    }

}
