/*
 * Robolectric tests of the subscription screen against the billing fake. They cover a purchase set
 * for the next buy flow, a cancelled transaction with the interstitial shown afterwards, and the
 * errors when the store is not connected yet or there is no product. click performs a click and
 * then idles the main looper, so posted billing callbacks have run before the assertions.
 */
package com.altafen.flashvpn

import android.view.View
import com.altafen.flashvpn.utils.mInterstitialAd
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SellActivityTest : AppTest() {
    private fun SellActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun buyAcknowledgesThePurchaseAndHandsItsTimeBackToMain() {
        BillingClient.products.add(SkuDetails("flashvpn_year_1"))
        // The fake hands this unacknowledged purchase to the next buy flow; the screen must
        // acknowledge it, finish with 200 and pass its time back.
        BillingClient.purchaseForNextFlow = Purchase("token", 5_000L)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tv_get_vpn).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val sell = Robolectric.buildActivity(SellActivity::class.java, request.intent).setup().get()
        sell.click(R.id.tv_btn_buy)
        assertTrue(BillingClient.purchases[0].isAcknowledged)
        assertEquals("success", latestToast())
        assertTrue(sell.isFinishing)
        assertEquals(200, shadowOf(sell).resultCode)
        // The sell result is handed to main by hand, since Robolectric does not deliver results
        // between separate activity controllers.
        shadowOf(main).receiveResult(request.intent, 200, shadowOf(sell).resultIntent)
        idle()
        assertTrue(MainActivity.purchased)
        assertEquals(5_000L, MainActivity.purchaseTime)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_get_vpn).visibility)
        idleUntil { reportedActions().containsAll(listOf("sellpage", "click_buy", "buy_success")) }
    }

    @Test
    fun aCancelledPurchaseSaysSoAndShowsAnInterstitialAsClosingDoes() {
        BillingClient.products.add(SkuDetails("flashvpn_year_1"))
        val sell = Robolectric.buildActivity(SellActivity::class.java).setup().get()
        val ad = mInterstitialAd
        sell.click(R.id.tv_restore)
        assertEquals("Transaction cancelled", latestToast())
        // mInterstitialAd must be a different object afterwards, both after the cancel and after
        // closing.
        assertNotSame(ad, mInterstitialAd)
        assertFalse(sell.isFinishing)
        val next = mInterstitialAd
        sell.click(R.id.iv_close)
        assertNotSame(next, mInterstitialAd)
        assertTrue(sell.isFinishing)
    }

    @Test
    fun buyWithTheStoreNotConnectedOrNoProductSaysSo() {
        // Only create, with the looper not idled, so the store connection has not finished when
        // buy is first clicked.
        val sell = Robolectric.buildActivity(SellActivity::class.java).create().get()
        sell.findViewById<View>(R.id.tv_btn_buy).performClick()
        assertEquals("Google Play not connected.", latestToast())
        idle()
        sell.click(R.id.tv_btn_buy)
        assertEquals("no options", latestToast())
        assertFalse(sell.isFinishing)
    }
}
