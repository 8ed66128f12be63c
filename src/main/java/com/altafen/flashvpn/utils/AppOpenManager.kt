/*
 * Keeps at most one loaded app-open ad and shows it when the app returns to the front. It decides
 * that by counting started activities through lifecycle callbacks, which it registers on itself
 * when constructed. Nothing here loads the first ad, so fetchAd must be called from outside at
 * least once. After that, each ad that is dismissed or fails to show starts the next load. A load
 * that fails leaves no ad, and nothing in this class tries again.
 */
package com.altafen.flashvpn.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Shows the app-open ad each time the app comes to the front, and fetches the next one once it closes.
 */
class AppOpenManager(private val application: Application) : Application.ActivityLifecycleCallbacks {
    var appOpenAd: AppOpenAd? = null
    /**
     * Counts activities between onActivityStarted and onActivityStopped; zero means no activity of
     * the app is started.
     */
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun fetchAd() {
        AppOpenAd.load(
            application,
            "APP_OPEN_AD_UNIT_ID",
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    appOpenAd = null
                }
            }
        )
    }

    private fun showAdIfAvailable(activity: Activity) {
        val ad = appOpenAd ?: return
        // Cleared before show so that a later start cannot show the same ad object again; it stays
        // null until the next load succeeds.
        appOpenAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                fetchAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                fetchAd()
            }
        }
        ad.show(activity)
    }

    // The first activity to start after none were started means the app came to the front.
    override fun onActivityStarted(activity: Activity) {
        // Post-increment compares the old count: going from 0 to 1 shows the ad, while going from
        // 1 to 2, another screen opening inside the app, does not.
        if (startedActivities++ == 0) {
            showAdIfAvailable(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
