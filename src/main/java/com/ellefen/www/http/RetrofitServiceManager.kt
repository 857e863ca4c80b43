/*
 * Builds a Retrofit instance for the given base URL. Its OkHttpClient runs HttpCommonInterceptor
 * on every request and waits up to 60 seconds each to connect, read and write. Gson parses the
 * response bodies.
 */
package com.ellefen.www.http

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

fun createRetrofit(baseUrl:String,isDebug:Boolean):Retrofit{
    val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            if (isDebug) {
                Log.w(
                    "RetrofitLog",
                    message
                )
            }
        }
    }).setLevel(HttpLoggingInterceptor.Level.BASIC)

    val mOkHttpClient  = OkHttpClient.Builder()
        .addInterceptor(HttpCommonInterceptor())
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60,TimeUnit.SECONDS)
        .writeTimeout(60,TimeUnit.SECONDS)
        .build()


    // A base URL that has a path must end in "/", or Retrofit.Builder throws. Relative paths such
    // as live/getVideo are appended to it.
    return  Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(mOkHttpClient)
        .addConverterFactory(GsonConverterFactory.create())//json解析工厂
        .build()
}
