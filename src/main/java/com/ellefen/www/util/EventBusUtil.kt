/*
 * Wraps the default EventBus: register and unregister first check the subscriber's state, so
 * repeated calls do nothing, and postEvent sends a MessageEvent on that same bus.
 */
package com.ellefen.www.util

import org.greenrobot.eventbus.EventBus

/**
 * desc   : EventBus 封装
 */
object EventBusUtil {

    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber)
        }
    }

    fun postEvent(event: MessageEvent) {
        EventBus.getDefault().post(event)
    }
}
