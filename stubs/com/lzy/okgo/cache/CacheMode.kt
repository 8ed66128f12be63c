// Stand-in for OkGo's cache modes (OkGo is not served): the one this app uses.
package com.lzy.okgo.cache

/**
 * OkGo has more cache modes; only NO_CACHE exists here.
 */
enum class CacheMode { NO_CACHE }
