/*
 * Base for the Robolectric tests. Before each test it starts a MockWebServer, points the app's
 * config download list and action address at it, and resets the store, the billing fakes,
 * MainActivity's purchase fields and the VPN engine. The dispatcher records every action query
 * parameter and answers any path with a short config built from that path, so a downloaded file
 * can be compared with config(path). Helpers drive the main looper, wait on HTTP replies from
 * other threads, read the latest toast and copy the recorded actions.
 */
package com.altafen.flashvpn

import android.Manifest
import android.os.Looper
import android.widget.TextView
import com.altafen.flashvpn.utils.ActionHelper
import com.altafen.flashvpn.utils.fileUrlList
import com.android.billingclient.api.BillingClient
import com.blankj.utilcode.util.SPUtils
import de.blinkt.openvpn.OpenVpnEngine
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * What every test starts from: a store that holds nothing, no VPN running, a first launch, storage granted,
 * and the app's config and statistics addresses pointed at a local server that serves configs 1-5 and takes
 * actions.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val actions = mutableListOf<String>()
    val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun resetApp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The dispatcher runs on the server's threads while tests read from the main
                // thread, hence the lock here and in reportedActions.
                request.requestUrl!!.queryParameter("action")?.let { synchronized(actions) { actions.add(it) } }
                return MockResponse().setBody(config(request.path!!))
            }
        }
        server.start()
        fileUrlList = ArrayList((1..5).map { server.url("/ovpn/$it").toString() })
        ActionHelper.actionUrl = server.url("/action").toString()
        SPUtils.getInstance().clear()
        BillingClient.products.clear()
        BillingClient.purchases.clear()
        BillingClient.purchaseForNextFlow = null
        MainActivity.purchased = false
        MainActivity.purchaseTime = 0
        OpenVpnEngine.stop()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
    }

    @After
    fun stopServer() = server.shutdown()

    fun config(path: String) = "client\nremote $path.example 1194\n"

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until the condition holds, while OkHttp's threads answer. */
    fun idleUntil(condition: () -> Boolean) {
        // A ten-second limit, so a condition that never holds fails the test with "timed out"
        // instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    fun latestToast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun reportedActions() = synchronized(actions) { actions.toList() }
}
