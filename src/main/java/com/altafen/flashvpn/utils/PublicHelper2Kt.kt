/*
 * Gathers app-wide helpers for the paid check, AdMob banners and interstitials, pull-to-refresh
 * colors and list scrolling. Two top-level values carry shared state: mInterstitialAd holds at
 * most one loaded interstitial, and adParentList remembers every layout that loadAd filled.
 * loadInterstitialAd fills mInterstitialAd asynchronously, and showInterstitialAd consumes it and
 * asks for the next one, so the load should run well before the first show. updateAdView later
 * makes the remembered banner layouts visible again.
 */
@file:JvmName("PublicHelper2Kt")

package com.altafen.flashvpn.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.altafen.flashvpn.MainActivity
import com.altafen.flashvpn.SellActivity
import java.util.Collections
import java.util.WeakHashMap

var mInterstitialAd: InterstitialAd? = null
/**
 * Weak keys let a layout drop out of the set once nothing else references it.
 */
val adParentList: MutableSet<LinearLayout> = Collections.newSetFromMap(WeakHashMap())

/*
* 初始化下拉控件样式
* */
fun initRefreshView(view: SwipeRefreshLayout) {
    view.setColorSchemeResources(
        android.R.color.holo_blue_bright, android.R.color.holo_green_light,
        android.R.color.holo_red_light, android.R.color.holo_orange_light
    )
}

/*
* 付费检测
* */
fun isPurchased(context: Context? = null): Boolean {
    // Only an unpaid call with a context opens SellActivity, with request code 100; the flag is
    // returned either way.
    val purchased = MainActivity.purchased
    if (!purchased && context != null) {
        if (context is Activity) {
            context.startActivityForResult(Intent(context, SellActivity::class.java), 100)
        } else if (context is Fragment) {
            context.startActivityForResult(Intent(context, SellActivity::class.java), 100)
        }
    }
    return purchased
}

/*
* ***********************************广告START***********************************
* */
/*
* 自适应广告
* */
fun loadAd(linearLayout: LinearLayout) {
    // An AdView is built only for an empty layout; later calls reload that same view, so child 0
    // must be the AdView.
    if (linearLayout.childCount == 0) {
        val view = AdView(Utils.getApp())
        // Width is the screen width in dp, for example 1080 px at density 3 gives 360 dp.
        view.setAdSize(
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                linearLayout.context,
                SizeUtils.px2dp(ScreenUtils.getScreenWidth().toFloat())
            )
        )
        view.adUnitId = "BANNER_AD_UNIT_ID"
        linearLayout.addView(view)
    }
    val adView = linearLayout.getChildAt(0) as AdView
    linearLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    linearLayout.visibility = View.VISIBLE
    val adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)
    if (!adParentList.contains(linearLayout)) adParentList.add(linearLayout)
}

/*
* 更新横幅广告
* */
fun updateAdView() {
    adParentList.forEach {
        // Layouts that are detached are left as they are.
        if (it != null && it.isAttachedToWindow) {
            it.visibility = View.VISIBLE
        }
    }
}

/*
* 加载插页广告
* */
fun loadInterstitialAd(context: Context) {
    InterstitialAd.load(
        context,
        "INTERSTITIAL_AD_UNIT_ID",
        AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A failed load leaves no ad, so the next show requests another and runs its
                // callback at once.
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        }
    )
}

/*
* 插页广告
* */
fun showInterstitialAd(activity: Activity, callback: (() -> Unit)? = null) {
    if (mInterstitialAd != null) {
        // The callback runs once: on dismiss, on a failed show, or at once when no ad is ready.
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // An interstitial is shown once, so it is dropped and another is requested.
                mInterstitialAd = null
                loadInterstitialAd(activity)
                callback?.invoke()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                mInterstitialAd = null
                callback?.invoke()
            }

            override fun onAdShowedFullScreenContent() {

            }
        }
        mInterstitialAd!!.show(activity)
    } else {
        loadInterstitialAd(activity)
        callback?.invoke()
    }
}

/*
* ***********************************广告END***********************************
* */

/*
* 当前position置于屏幕顶部
* */
fun RecyclerView.positionToTop(position: Int, offset: Int? = 0) {
    (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, offset!!)
}
