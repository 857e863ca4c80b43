/*
 * Hands out one shared RetrofitApi proxy, built from MyRetrofit.instance on the first getInstance
 * call.
 */
package com.ellefen.www.http

class RetrofitService {

    companion object {
        /**
         * 懒加载
         */
        fun getInstance(): RetrofitApi {
                return Holder.api
            }
    }


    private object Holder {
        val api = MyRetrofit.instance.create(RetrofitApi::class.java)
    }

}
