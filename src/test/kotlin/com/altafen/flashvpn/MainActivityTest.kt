/*
 * Robolectric tests of the main screen's connect flow against the fakes and local server that
 * AppTest sets up. They drive the screen through clicks and activity results. They check the
 * button text, loading view, toasts, stored server position, purchase state and connectionState.
 * Configs are either written into the files dir by writeConfigs or left for the app to download.
 * ShadowVpnService.setPrepareResult(null) makes VpnService.prepare return null, so VpnHelper
 * connects at once without asking for permission.
 */
package com.altafen.flashvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.altafen.flashvpn.utils.VpnHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.File

class MainActivityTest : AppTest() {
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.nextStarted() = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * An already acknowledged purchase, so the test starts as a paid user.
     */
    private fun paid() = BillingClient.purchases.add(Purchase("token", 1_000L, isAcknowledged = true))

    private fun writeConfigs(vararg positions: Int) = positions.forEach {
        // Each file holds the same text the local server would send for that position, under the
        // name VpnHelper.getFileName gives it.
        File(PathUtils.getInternalAppFilesPath(), VpnHelper.getFileName(it)).writeText(config("/ovpn/$it"))
    }

    @Test
    fun grantedStorageDownloadsTheFiveConfigsOneAfterTheOther() {
        launch()
        val files = (1..5).map { File(PathUtils.getInternalAppFilesPath(), VpnHelper.getFileName(it)) }
        idleUntil { files.all { it.exists() } }
        files.forEachIndexed { i, file -> assertEquals(config("/ovpn/${i + 1}"), file.readText()) }
        // takeRequest returns requests in the order they arrived, so this checks that the
        // downloads ran in order 1 to 5.
        assertEquals((1..5).map { "/ovpn/$it" }, (1..5).map { server.takeRequest().path })
    }

    @Test
    fun unpaidShowsGetVpnAndComingFromTheGuideOpensTheSubscriptionScreenOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("TurnToSell", true)).setup()
        val main = controller.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_get_vpn).visibility)
        assertEquals(SellActivity::class.java.name, main.nextStarted())
        // Pausing and resuming must not start the subscription screen a second time.
        controller.pause().resume()
        assertNull(main.nextStarted())
        assertFalse(MainActivity.purchased)
    }

    @Test
    fun anUnacknowledgedPurchaseIsAcknowledgedAndLosingItStopsTheVpn() {
        BillingClient.purchases.add(Purchase("token", 1_000L))
        writeConfigs(1)
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Launching alone must acknowledge the stored purchase and mark the app as paid.
        assertTrue(BillingClient.purchases[0].isAcknowledged)
        assertTrue(MainActivity.purchased)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_get_vpn).visibility)
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        idleUntil { main.connectionState == 2 }
        // With the purchase gone, resuming must stop the running VPN (state 0) and show the
        // get-VPN entry again.
        BillingClient.purchases.clear()
        controller.pause().resume()
        idle()
        assertFalse(MainActivity.purchased)
        assertEquals(0, main.connectionState)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_get_vpn).visibility)
    }

    @Test
    fun connectAsksForTheVpnPermissionShowsEachStateAndDisconnectsOnceConfirmed() {
        paid()
        writeConfigs(1, 2)
        val main = launch()
        assertEquals("GET\nConnect", main.text(R.id.tv_connect_tips))
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        // With no prepare result set, a click on connect asks for the VPN permission under
        // VpnHelper's request code instead of connecting.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(VpnHelper.REQUEST_VPN_PERMISSION, request.requestCode)
        // Answering that request with RESULT_OK starts the connection, which shows as the
        // Connecting text and the loading view.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Connecting", main.text(R.id.tv_connect_tips))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.aviv_loading).visibility)
        idleUntil { main.connectionState == 2 }
        assertEquals("Disconnect", main.text(R.id.tv_connect_tips))
        assertEquals("success", latestToast())
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        // A click while connected opens the confirm dialog, and its positive button stops the VPN,
        // as in VpnHelper.confirmDisconnect.
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("GET\nConnect", main.text(R.id.tv_connect_tips))
        assertEquals(View.GONE, main.findViewById<View>(R.id.aviv_loading).visibility)
    }

    @Test
    fun connectWithoutNetworkSaysSoAndUnpaidOpensTheSubscriptionScreen() {
        val main = launch()
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        // With a network but no purchase, connect opens the subscription screen.
        assertEquals(SellActivity::class.java.name, main.nextStarted())
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With a null active network, the click must toast "no network" and open nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        assertEquals("no network", latestToast())
        assertNull(main.nextStarted())
    }

    @Test
    fun aChosenServerIsStoredShownAndConnectedTo() {
        paid()
        writeConfigs(1, 3)
        ShadowVpnService.setPrepareResult(null)
        val main = launch()
        main.findViewById<View>(R.id.ll_select_server).performClick()
        val select = shadowOf(main).nextStartedActivityForResult
        assertEquals(0, select.intent.getIntExtra("ServerPosition", -1))
        // Hands back result code 201 with position 3, which the screen must store and show as
        // Japan with its flag.
        shadowOf(main).receiveResult(select.intent, 201, Intent().putExtra("ServerPosition", 3))
        assertEquals(3, SPUtils.getInstance().getInt("ServerPosition"))
        assertEquals("Japan", main.text(R.id.tv_server_name))
        val flag = main.findViewById<TextView>(R.id.tv_server_name).compoundDrawables[0]
        assertEquals(R.drawable.image_flag_japan, shadowOf(flag).createdFromResId)
        // Position 3 picks server_3.ovpn, which writeConfigs made, so the connection comes up
        // without a download.
        idleUntil { main.connectionState == 2 }
    }

    @Test
    fun aRefusedVpnPermissionOrAResultNotItsOwnLeavesTheVpnOff() {
        paid()
        writeConfigs(1)
        val main = launch()
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // A refused permission, then a result under another request code:
        // VpnHelper.onActivityResult connects on neither, so the state stays 0.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        main.vpnHelper.onActivityResult(100, Activity.RESULT_OK, null)
        idle()
        assertEquals(0, main.connectionState)
        assertEquals("GET\nConnect", main.text(R.id.tv_connect_tips))
    }

    @Test
    fun aMissingConfigIsDownloadedFirstAndNoneToBeHadIsSaid() {
        paid()
        SPUtils.getInstance().put("ServerPosition", 2)
        ShadowVpnService.setPrepareResult(null)
        // Storage is denied so that position 2's config is not there before the click, and
        // newServer has to download it first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*storage)
        val main = launch()
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        idleUntil { main.connectionState == 2 }
        assertTrue(File(PathUtils.getInternalAppFilesPath(), VpnHelper.getFileName(2)).exists())
        main.vpnHelper.stopVpn()
        // With the server down and the file deleted, the download brings nothing, and newServer's
        // callback toasts "no server config".
        server.shutdown()
        File(PathUtils.getInternalAppFilesPath(), VpnHelper.getFileName(2)).delete()
        main.findViewById<View>(R.id.ll_connect_btn_bg).performClick()
        idleUntil { latestToast() == "no server config" }
        assertEquals(0, main.connectionState)
    }
}
