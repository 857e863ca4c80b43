package com.ellefen.www.http

import retrofit2.Retrofit

class MyRetrofitWeixin private constructor() {

    private object Holder {
        /**
         * A separate Retrofit client with a fixed base URL instead of Config.BASE_URL.
         */
        val retrofit = createRetrofit("https://api.weixin.qq.com/sns/", false)
    }

    companion object {
        val instance: Retrofit
            get() {
                return Holder.retrofit
            }
    }
}
