/*
 * The Holder object is initialised on first access of instance, so the Retrofit on Config.BASE_URL
 * is built once, lazily.
 */
package com.ellefen.www.http

import com.ellefen.www.Config
import retrofit2.Retrofit

class MyRetrofit private constructor() {

    private object Holder {
        val retrofit = createRetrofit(Config.BASE_URL, false)
    }

    companion object {
        val instance: Retrofit
            get() {
                return Holder.retrofit
            }
    }
}
