// Stand-in for OkGo (com.lzy.okgo, not served): the calls this app makes, handed on to OkHttp. Callbacks run
// on the main thread.
package com.lzy.okgo

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class OkGo private constructor() {
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal lateinit var okHttpClient: OkHttpClient
    internal var retryCount = 0
    internal val commonHeaders = HttpHeaders()
    internal val commonParams = HttpParams()

    /**
     * The Application is ignored, while OkGo keeps it and throws from getContext when init was
     * never called.
     */
    fun init(app: Application) = this

    fun setOkHttpClient(client: OkHttpClient) = apply { okHttpClient = client }

    /** NO_CACHE is the only mode, so nothing is cached and the cache time has no use. */
    fun setCacheMode(cacheMode: CacheMode) = this

    fun setCacheTime(cacheTime: Long) = this

    fun setRetryCount(retryCount: Int) = apply { this.retryCount = retryCount }

    fun addCommonHeaders(headers: HttpHeaders) = apply { commonHeaders.headersMap.putAll(headers.headersMap) }

    fun addCommonParams(params: HttpParams) = apply { commonParams.urlParamsMap.putAll(params.urlParamsMap) }

    companion object {
        private val instance = OkGo()

        fun getInstance() = instance

        fun <T> get(url: String) = GetRequest<T>(url)
    }
}

class GetRequest<T>(private val url: String) {
    private val params = HttpParams()

    fun params(key: String, value: String) = apply { params.urlParamsMap[key] = value }

    /**
     * There is no onStart step before the request, unlike OkGo, whose callbacks get onStart on the
     * main thread before the call is sent.
     */
    fun execute(callback: AbsCallback<T>) {
        val okGo = OkGo.getInstance()
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            (okGo.commonParams.urlParamsMap + params.urlParamsMap).forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        enqueue(Request.Builder().url(httpUrl).headers(okGo.commonHeaders.headersMap.toHeaders()).build(), callback, okGo.retryCount)
    }

    private fun enqueue(request: Request, callback: AbsCallback<T>, retries: Int) {
        val okGo = OkGo.getInstance()
        okGo.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (retries > 0) enqueue(request, callback, retries - 1) else finish(Response(null, e))
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                finish(try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        Response(callback.convertResponse(it), null)
                    }
                } catch (e: Exception) {
                    Response(null, e)
                })
            }

            private fun finish(result: Response<T>) = okGo.mainHandler.post {
                if (result.exception == null) callback.onSuccess(result) else callback.onError(result)
                callback.onFinish()
            }
        })
    }
}
