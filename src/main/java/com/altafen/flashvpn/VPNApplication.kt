/*
 * Sets up process-wide services once at startup: the utility library, the OkGo HTTP client, crash
 * reporting and mobile ads. The app-open ad manager is kept in a companion field so other code can
 * reach it.
 */
package com.altafen.flashvpn

import android.app.Application

import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.MobileAds
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.DBCookieStore
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.tencent.bugly.crashreport.CrashReport
import com.altafen.flashvpn.utils.AppOpenManager
import com.altafen.flashvpn.utils.loadInterstitialAd

import okhttp3.OkHttpClient

class VPNApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        initOkGo()
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        // The init callback may run before the assignment below; in that case the ?. call skips
        // fetchAd.
        MobileAds.initialize(this) {
            loadInterstitialAd(this)
            appOpenManager?.fetchAd()
        }
        appOpenManager = AppOpenManager(this)
    }
    fun initOkGo() {
        val builder = OkHttpClient.Builder()
        // Cookies go to a database-backed store, so they persist across restarts.
        builder.cookieJar(CookieJarImpl(DBCookieStore(this)))
        val headers = HttpHeaders()
        val params = HttpParams()
        // No caching and no retries; the header and param sets are empty, so nothing extra is
        // added to requests.
        OkGo.getInstance()
            .init(this)
            .setOkHttpClient(builder.build())
            .setCacheMode(CacheMode.NO_CACHE)
            .setCacheTime(-1L)
            .setRetryCount(0)
            .addCommonHeaders(headers)
            .addCommonParams(params)
    }
    companion object {
        /**
         * Null until onCreate assigns it.
         */
        var appOpenManager: AppOpenManager? = null
    }
}
