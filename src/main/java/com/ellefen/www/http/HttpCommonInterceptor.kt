/*
 * Adds remoteType and Authentication query parameters to each request passing through, logs the
 * rewritten URL without Authentication or password, then proceeds with it. The Builder makes one
 * interceptor at construction and hands back that same instance from every build call.
 */
package com.ellefen.www.http

import com.ellefen.www.util.ConfigKeep
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HttpCommonInterceptor : Interceptor {

    /**
     * 设置公共参数
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // 创建一个Builder
        val builder = request.url().newBuilder()
        // Scheme and host are copied back from the original URL, so only the query differs;
        // addQueryParameter appends rather than replaces.
        builder.scheme(request.url().scheme())
            .addQueryParameter("remoteType", "Android")
            .addQueryParameter("Authentication", ConfigKeep.token)
            .host(request.url().host())
        // 根据原请求，以及新的url，构建一个新的请求
        val newRequest = request
            .newBuilder()
            .method(request.method(), request.body())
            .url(builder.build())
            .build()
        // 日志中不输出token和密码
        println("接口地址requestUrl===" + newRequest.url().newBuilder().removeAllQueryParameters("Authentication").removeAllQueryParameters("password").build())


        // Only the printed URL drops Authentication and password; the request sent still carries them.
        return chain.proceed(newRequest)


    }

    class Builder {
        internal var mHttpCommonInterceptor: HttpCommonInterceptor

        init {
            mHttpCommonInterceptor = HttpCommonInterceptor()
        }


        /**
         * Returns the one instance made in init.
         */
        fun build(): HttpCommonInterceptor {
            return mHttpCommonInterceptor
        }
    }

}
