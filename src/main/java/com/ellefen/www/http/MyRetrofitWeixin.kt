package com.ellefen.www.http

import com.ellefen.www.Config
import retrofit2.Retrofit

class MyRetrofitWeixin private constructor() {

    private object Holder {
        /**
         * A separate Retrofit client on the WeChat address, Config.WEIXIN_URL.
         */
        val retrofit = createRetrofit(Config.WEIXIN_URL, false)
    }

    companion object {
        val instance: Retrofit
            get() {
                return Holder.retrofit
            }
    }
}
