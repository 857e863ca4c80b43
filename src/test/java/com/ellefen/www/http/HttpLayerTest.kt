/*
 * Robolectric tests cover the HTTP layer. HttpCommonInterceptor is run in a bare OkHttpClient
 * whose second interceptor answers an empty 200 without any network. That shows which query
 * parameters it appends and what it prints to System.out. CommonResponse.success is checked
 * against errorCode values. One call goes through RetrofitService to the backend AppHost starts.
 */
package com.ellefen.www.http

import com.ellefen.www.AppHost
import com.ellefen.www.util.ConfigKeep
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class HttpLayerTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun interceptorAddsRemoteTypeAndStoredTokenToEachRequest() {
        // The token is set directly, so no login is involved.
        ConfigKeep.token = "tok-1"
        var seen: Request? = null
        // Interceptors run in the order added, so the capturing one sees the request after
        // HttpCommonInterceptor rewrote it, then ends the chain.
        val client = OkHttpClient.Builder()
            .addInterceptor(HttpCommonInterceptor())
            .addInterceptor(Interceptor { chain ->
                seen = chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build()
            })
            .build()
        client.newCall(Request.Builder().url("http://127.0.0.1/live/roomList?status=1").build()).execute()
        // The two parameters are appended after the existing query, remoteType first, then
        // Authentication.
        assertEquals("http://127.0.0.1/live/roomList?status=1&remoteType=Android&Authentication=tok-1", seen!!.url().toString())
    }

    @Test
    fun interceptorLeavesTheLoginPasswordOutOfTheLog() {
        val client = OkHttpClient.Builder()
            .addInterceptor(HttpCommonInterceptor())
            .addInterceptor(Interceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build()
            })
            .build()
        val log = ByteArrayOutputStream()
        val out = System.out
        // System.out is swapped to capture the log and restored in finally, so later tests print
        // normally even if the call throws.
        System.setOut(PrintStream(log, true))
        try {
            client.newCall(Request.Builder().url("http://127.0.0.1/login/userLogin?phone=13800000004&password=pw-6543").build()).execute()
        } finally {
            System.setOut(out)
        }
        assertTrue(log.toString().contains("login/userLogin?phone=13800000004"))
        // The URL up to the phone is logged, but the password value never appears.
        assertFalse(log.toString().contains("pw-6543"))
    }

    @Test
    fun successHoldsOnlyForErrorCode0000() {
        val response = CommonResponse()
        response.errorCode = "0000"
        assertTrue(response.success)
        // Empty, other and token-expired codes all leave success false.
        for (code in listOf("", "0001", BaseResponse.TOKEN_EXPIRED)) {
            response.errorCode = code
            assertFalse(response.success)
        }
    }

    @Test
    fun callsReachTheBackendWithTheStoredToken() {
        AppHost.login("13800000004")
        // A real call made with the token stored by login returns user 10004.
        val user = AppHost.call(RetrofitService.getInstance().getUserById())
        assertTrue(user.success)
        assertEquals("10004", user.data!!.userId)
    }
}
