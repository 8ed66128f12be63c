// Stand-in for OkGo's models (OkGo is not served): what this app and the OkGo stand-in use of them.
package com.lzy.okgo.model

class HttpHeaders {
    val headersMap = LinkedHashMap<String, String>()
}

class HttpParams {
    val urlParamsMap = LinkedHashMap<String, String>()
}

/** How much of a download has landed, from 0 to 1. */
class Progress(val fraction: Float)

class Response<T>(private val body: T?, val exception: Throwable?) {
    fun body() = body
}
