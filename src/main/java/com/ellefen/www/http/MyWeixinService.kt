/*
 * Creates the WeixinService from MyRetrofitWeixin's client once, on the first getInstance call,
 * and reuses it.
 */
package com.ellefen.www.http

class MyWeixinService private constructor() {

    private object Holder {
        val service = MyRetrofitWeixin.instance.create(WeixinService::class.java)
    }

    companion object {
        fun getInstance(): WeixinService {
                return Holder.service
            }
    }
}
