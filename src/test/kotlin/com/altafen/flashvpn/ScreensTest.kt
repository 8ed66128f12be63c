/*
 * Robolectric tests of the screens besides main and of the ad and purchase helpers. They cover the
 * server-choice screen and its NestedRadioGroup, the settings screen handing on a purchase, and
 * the privacy and terms links to the web screen. They also cover isPurchased, the banner list, and
 * the release of banners that nothing else holds. Each screen is started from the intent the
 * screen before it recorded, so the tests follow the path a user's taps would take.
 */
package com.altafen.flashvpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.RadioButton
import android.widget.TextView
import com.altafen.flashvpn.utils.PublicHelper2
import com.altafen.flashvpn.utils.adParentList
import com.altafen.flashvpn.utils.isPurchased
import com.altafen.flashvpn.utils.loadAd
import com.altafen.flashvpn.utils.updateAdView
import com.altafen.flashvpn.view.NestedRadioGroup
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // In its own frame, so that no local of the test still holds the layout.
    private fun loadAdInANewLayout() = loadAd(LinearLayout(RuntimeEnvironment.getApplication()).apply { layoutParams = LayoutParams(0, 0) })

    @Test
    fun serverChoiceChecksOneServerOnlyAndHandsAChangeBack() {
        // Position 2 arrives checked as rb_taiwan; picking rb_hongkong must leave only that button
        // checked and hand back position 5 with result code 201.
        val intent = Intent().putExtra("ServerPosition", 2)
        val select = Robolectric.buildActivity(SelectServerActivity::class.java, intent).setup().get()
        val group = select.findViewById<NestedRadioGroup>(R.id.rg_server)
        assertEquals(R.id.rb_taiwan, group.checkedRadioButtonId)
        select.findViewById<View>(R.id.rb_hongkong).performClick()
        val buttons = listOf(R.id.rb_recommend, R.id.rb_usa, R.id.rb_taiwan, R.id.rb_japan, R.id.rb_finland, R.id.rb_hongkong)
        assertEquals(listOf(R.id.rb_hongkong), buttons.filter { select.findViewById<RadioButton>(it).isChecked })
        assertEquals(R.id.rb_hongkong, group.checkedRadioButtonId)
        select.findViewById<View>(R.id.iv_left).performClick()
        assertEquals(201, shadowOf(select).resultCode)
        assertEquals(5, shadowOf(select).resultIntent.getIntExtra("ServerPosition", -1))
        // The same starting position with no new pick must return RESULT_CANCELED.
        val unchanged = Robolectric.buildActivity(SelectServerActivity::class.java, intent).setup().get()
        unchanged.findViewById<View>(R.id.iv_left).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).resultCode)
    }

    @Test
    fun settingsUnpaidOpensTheSubscriptionScreenAndAPurchaseShowsTheVipAndIsHandedOn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.iv_header).performClick()
        // The settings screen is built from the intent that the header click started, so it sees
        // whatever MainActivity put into it.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tv_valid_until).visibility)
        settings.findViewById<View>(R.id.tv_get_vpn).performClick()
        val sell = shadowOf(settings).nextStartedActivityForResult
        assertEquals(SellActivity::class.java.name, sell.intent.component!!.className)
        // 2025-06-15 12:00 UTC
        shadowOf(settings).receiveResult(sell.intent, 200, Intent().putExtra("PurchaseTime", 1_749_988_800_000L))
        // Result 200 with a PurchaseTime must turn settings into the VIP view with a valid-until
        // date, and pass the same result and time on to its own caller.
        assertEquals("Dear VIP", settings.text(R.id.tv_tips1))
        assertEquals("2026.06.15", settings.text(R.id.tv_valid_until))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tv_get_vpn).visibility)
        assertEquals(200, shadowOf(settings).resultCode)
        assertEquals(1_749_988_800_000L, shadowOf(settings).resultIntent.getLongExtra("PurchaseTime", 0))
    }

    @Test
    fun privacyAndTermsOpenTheWebScreenWithTheirTitleAndPage() {
        for (screen in listOf(SellActivity::class.java, SettingActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            for ((id, title) in listOf(R.id.tv_privacy_policy to "Privacy Policy", R.id.tv_terms_of_use to "Terms of Use")) {
                activity.findViewById<View>(id).performClick()
                val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
                assertEquals(title, web.text(R.id.tv_title))
                // Only the scheme of the loaded page is checked, not the page itself.
                val page = shadowOf(web.findViewById<WebView>(R.id.wv_body)).lastLoadedUrl
                assertTrue(page, page.startsWith("https://"))
            }
        }
    }

    @Test
    fun isPurchasedOpensTheSubscriptionScreenOnlyWhenUnpaid() {
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        // When unpaid, isPurchased returns false and starts the subscription screen; when paid, it
        // returns true and starts nothing.
        assertFalse(isPurchased(activity))
        assertEquals(SellActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(PublicHelper2.isPurchased2())
        MainActivity.purchased = true
        assertTrue(isPurchased(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mainShowsABannerAdThatUpdateAdViewShowsAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = main.findViewById<LinearLayout>(R.id.adv_banner)
        assertTrue(banner.getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, banner.visibility)
        // Hiding the banner by hand checks that updateAdView reaches it through the list and makes
        // it visible again.
        banner.visibility = View.GONE
        updateAdView()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun aBannerThatNothingElseHoldsIsLetGo() {
        // Other tests and screens may already hold entries, so the size is compared with its value
        // before the load.
        val held = adParentList.size
        loadAdInANewLayout()
        assertEquals(held + 1, adParentList.size)
        // Collects garbage on each pass until the entry added above drops out, so the list must
        // not keep alive a banner that nothing else references.
        idleUntil { System.gc(); adParentList.size <= held }
    }
}
