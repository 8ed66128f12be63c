// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served; an ad service): the calls this app
// makes. Initialisation completes and every ad loads; a full-screen ad shows nothing and reports itself shown,
// then dismissed.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    /** Calls back once initialize has returned, as the SDK does. */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize()
    }
}

/** A blank banner: it takes its size, unit and request, and shows nothing. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""

    fun setAdSize(adSize: AdSize) = Unit

    fun loadAd(request: AdRequest) = Unit
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

/** What the interstitial and the app-open ad share: shown, it reports shown, then dismissed. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        // Both fire before show returns; the SDK reports dismissal only when the user closes the
        // ad.
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
