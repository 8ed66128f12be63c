/*
 * Robolectric tests of the app's start. They cover the splash loading the ads, and the launcher
 * intent landing on the guide the first time and on the main screen after that. They also cover
 * the splash closing without going on when it is brought to the front or is not the task root, and
 * the guide's next button. launch follows the splash's recorded intent to a new screen and prints
 * that screen's visible texts.
 */
package com.altafen.flashvpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.altafen.flashvpn.utils.mInterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startLoadsTheAdsAndShowsTheAppOpenAdWhenTheAppComesToTheFront() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create()
        // Waits for the app-open ad load that starting the splash sets off; by then
        // mInterstitialAd must be loaded too.
        idleUntil { VPNApplication.appOpenManager?.appOpenAd != null }
        assertNotNull(mInterstitialAd)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ad = VPNApplication.appOpenManager!!.appOpenAd
        // Stop then start takes the started-activity count from 1 to 0 and back, so AppOpenManager
        // shows the held ad, and a new ad object must be there afterwards.
        main.pause().stop()
        main.start()
        assertNotSame(ad, VPNApplication.appOpenManager!!.appOpenAd)
        assertNotNull(VPNApplication.appOpenManager!!.appOpenAd)
    }

    @Test
    fun firstLaunchOpensTheGuideAndLaterOnesTheMainScreen() {
        assertEquals(GuideActivity::class.java, launch().javaClass)
        assertEquals(MainActivity::class.java, launch().javaClass)
        // Each launch reports an open action; the whole list is compared, so no other action may
        // be sent.
        idleUntil { reportedActions() == listOf("open", "open") }
    }

    /**
     * Starts the manifest's launcher as a phone would, follows it to the screen it lands on and prints that
     * screen: README's start command.
     */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(launcher)
        // The splash finishes after starting the next screen; its recorded intent decides which
        // screen that is.
        assertTrue(splash.isFinishing)
        val screen = start(shadowOf(splash).nextStartedActivity)
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView && view.isShown) texts.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(screen.window.decorView)
        println("Landed on ${screen.javaClass.name}, showing: " + texts.joinToString(" | ").replace("\n", "\\n"))
        return screen
    }

    /**
     * Builds whatever activity class the intent names and takes it through setup to resumed, so
     * launch can follow intents without knowing their target.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun splashJustClosesWhenBroughtToFrontOrNotTheRoot() {
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        val broughtToFront = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        assertTrue(broughtToFront.isFinishing)
        val controller = Robolectric.buildActivity(SplashActivity::class.java)
        // Set before setup, so the splash already sees itself as not the task root when it is
        // created.
        shadowOf(controller.get()).setIsTaskRoot(false)
        val notRoot = controller.setup().get()
        assertTrue(notRoot.isFinishing)
        assertEquals(null, shadowOf(notRoot).nextStartedActivity)
        assertEquals(null, shadowOf(broughtToFront).nextStartedActivity)
    }

    @Test
    fun guideNextOpensTheMainScreenWithTurnToSellAndCloses() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide.findViewById<View>(R.id.tv_next).performClick()
        val next = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("TurnToSell", false))
        assertTrue(guide.isFinishing)
    }
}
