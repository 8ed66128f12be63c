/*
 * Runs the main screen of a subscription VPN client: it keeps a billing connection alive, works
 * out whether a subscription is owned, and only lets the connect button drive the VPN when it is.
 * The listeners must be built first, then the billing client and its first connection, then
 * VpnHelper, since each needs objects made before it. Billing callbacks post to a main-looper
 * Handler, where what 0 reconnects, 1 queries purchases and 2 applies purchase state to the views.
 * The companion's purchased and purchaseTime are shared state written by purchase queries,
 * acknowledgements and SellActivity results, and read by click handlers and updateState.
 */
package com.altafen.flashvpn

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.altafen.flashvpn.listener.VpnListener
import com.altafen.flashvpn.utils.VpnHelper
import com.altafen.flashvpn.utils.downloadOvpnFiles
import com.altafen.flashvpn.utils.loadAd
import com.altafen.flashvpn.view.DialogHelper
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    lateinit var billingClientStateListener: BillingClientStateListener
    lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    lateinit var vpnListener: VpnListener
    lateinit var vpnHelper: VpnHelper

    lateinit var billingClient: BillingClient
    var skuDetails: SkuDetails? = null
    lateinit var loadingDialog: Dialog

    // Last state reported by vpnListener: 0 disconnected, 1 connecting, 2 connected; it stays 0
    // until the first report.
    var connectionState = 0
    // Counts billing connection attempts since the last successful setup. Any non-zero value means
    // the client is not known to be ready, so queryPurchases reconnects instead of querying, and
    // reConnect picks its delay from it.
    var connectionNum = 0

    // Kept in the companion so the values outlive one activity instance.
    companion object {
        const val BUS_TAG_UPDATE_PURCHASE_STATE = "update_purchase_state"

        var productId = ""
        var purchased = false
        var purchaseTime: Long = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        BarUtils.setStatusBarLightMode(this, false)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(iv_header)

        // Must exist before init(), because clientConnection shows it straight away.
        loadingDialog = DialogHelper.getLoadingDialog(this, null)

        updateServerView()
        setListener()
        // Has to follow setListener: the builder takes purchasesUpdatedListener and
        // startConnection takes billingClientStateListener, both lateinit and unset before then.
        init()
        // Built after setListener so vpnListener is already assigned; onResume, onPause and the
        // click handlers rely on it being set.
        vpnHelper = VpnHelper(this, vpnListener)

        // downloadOvpnFiles runs only when every permission in the storage group is granted; a
        // denial skips it without a message.
        PermissionUtils.permission(PermissionConstants.STORAGE)
            .callback { isAllGranted, _, _, _ ->
                if (isAllGranted) {
                    downloadOvpnFiles()
                }
            }.request()
    }

    override fun onResume() {
        super.onResume()
        // Right after onCreate, connectionNum is still non-zero from init, so this call starts
        // another connection attempt rather than a query.
        queryPurchases()
        vpnHelper.onResume()
    }

    private fun setListener() {
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null && list.isNotEmpty()) {
                for (purchase in list) {
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                ToastUtils.showShort("Transaction cancelled")
            } else {
                // Any other code, including OK with a null or empty list, shows the library's
                // debug message.
                ToastUtils.showShort(billingResult.debugMessage)
            }
        }

        billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Closes the dialog opened by clientConnection whether setup succeeded or failed.
                loadingDialog.dismiss()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Resetting the count marks the client ready, so the query posted as message 1
                    // runs instead of reconnecting again.
                    connectionNum = 0
                    handler.sendEmptyMessage(1)
                } else {
                    reConnect()
                }
            }

            override fun onBillingServiceDisconnected() {
                // A lost service connection uses the same delayed retry as a failed setup.
                reConnect()
            }
        }

        // Answers the acknowledgement sent by handlePurchase. Only an OK result marks the
        // subscription owned and refreshes the views; other codes leave purchased as the last
        // query set it.
        acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                LogUtils.i("buy_success")
                purchased = true
                handler.sendEmptyMessage(2)
            }
        }

        vpnListener = object : VpnListener {
            override fun onStateChanged(state: Int) {
                // Stored so the connect button and updateState can tell whether a session exists;
                // values outside 0 to 2 are kept but change no views.
                connectionState = state
                when (connectionState) {
                    // disconnected
                    0 -> {
                        aviv_loading.visibility = View.GONE
                        tv_connect_tips.text = "GET\nConnect"
                    }
                    // connecting
                    1 -> {
                        aviv_loading.visibility = View.VISIBLE
                        tv_connect_tips.text = "Connecting"
                    }
                    // connected
                    2 -> {
                        aviv_loading.visibility = View.GONE
                        tv_connect_tips.text = "Disconnect"
                        ToastUtils.showShort("success")
                    }
                }
            }

            override fun updateConnectionStatus(
                duration: String?,
                lastPacketReceive: String?,
                byteIn: String?,
                byteOut: String?
            ) {

            }
        }
        setOnClickListener()
    }

    /**
     * 重新连接结算服务，连接次数越多延迟越长。
     */
    private fun reConnect() {
        // connectionNum already includes the failed attempt, so a first failure (1) retries in 5
        // s, a second (2) in 60 000 ms and a third (3) in 300 000 ms. A count above 3 posts
        // nothing, and retries then wait until queryPurchases calls clientConnection again.
        when (connectionNum) {
            0, 1 -> handler.sendEmptyMessageDelayed(0, 5000L)
            2 -> handler.sendEmptyMessageDelayed(0, 1000L * 60)
            3 -> handler.sendEmptyMessageDelayed(0, 1000L * 60 * 5)
        }
    }

    // Created as a property initializer, so it exists before onCreate and any callback that posts
    // to it.
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                clientConnection()
            } else if (msg.what == 1) {
                queryPurchases()
            } else if (msg.what == 2) {
                updateState()
            }
        }
    }

    private fun setOnClickListener() {
        tv_get_vpn.setOnClickListener {
            if (checkNetwork()) {
                // Request code 100 is shared with SettingActivity; onActivityResult ignores
                // request codes and acts only on result codes 200 and 201.
                startActivityForResult(Intent(this, SellActivity::class.java), 100)
            }
        }

        ll_connect_btn_bg.setOnClickListener {
            if (checkNetwork()) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showShort("no network")
                }
                if (purchased) {
                    // State 0 starts a new server; both connecting and connected lead to a
                    // disconnect confirmation, so a tap during connecting can cancel.
                    when (connectionState) {
                        0 -> {
                            vpnHelper.newServer()
                        }
                        1, 2 -> {
                            vpnHelper.confirmDisconnect()
                        }
                    }

                } else {
                    startActivityForResult(Intent(this, SellActivity::class.java), 100)
                }
            }
        }

        ll_select_server.setOnClickListener {
            if (checkNetwork()) {
                // Sends the saved position; a new choice comes back as result code 201 with a
                // ServerPosition extra.
                startActivityForResult(
                    Intent(this, SelectServerActivity::class.java).putExtra(
                        "ServerPosition",
                        SPUtils.getInstance().getInt("ServerPosition", 0)
                    ),
                    101
                )
            }
        }

        // Unlike the other buttons, this one opens without a network check.
        iv_header.setOnClickListener {
            startActivityForResult(
                Intent(this, SettingActivity::class.java)
                    .putExtra("Purchased", purchased)
                    .putExtra("PurchaseTime", purchaseTime), 100
            )
        }
    }

    private fun init() {
        // With pending purchases enabled, queries can return purchases not yet in the PURCHASED
        // state; queryPurchases sends those to handlePurchase.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()

        clientConnection()

        loadAd(findViewById(R.id.adv_banner))
    }

    private fun clientConnection() {
        loadingDialog.show()

        // Counted before the result arrives, so the first failed setup sees connectionNum 1.
        connectionNum++
        billingClient.startConnection(billingClientStateListener)
    }

    private fun queryPurchases() {
        // Until a setup has succeeded, a query turns into a new connection; the success callback
        // then posts message 1, which comes back here with connectionNum 0.
        if (connectionNum != 0) {
            clientConnection()
            return
        }

        loadingDialog.show()

        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchasesList ->

            loadingDialog.dismiss()

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Ownership is rebuilt on every OK result, so a subscription that is no longer
                // returned becomes unpurchased. Only acknowledged PURCHASED entries set purchased
                // here; the others reach purchased only through a later successful
                // acknowledgement.
                purchased = false
                purchaseTime = 0

                if (purchasesList.isEmpty()) {
                    // TurnToSell is used once: removing it stops later resumes from reopening
                    // SellActivity.
                    if (intent.getBooleanExtra("TurnToSell", false)) {
                        intent.removeExtra("TurnToSell")
                        startActivityForResult(Intent(this, SellActivity::class.java), 100)
                    }
                } else {
                    for (purchase in purchasesList) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                if (purchase.isAcknowledged) {
                                    purchased = true
                                    purchaseTime = purchase.purchaseTime
                                } else {
                                    handlePurchase(purchase)
                                }
                            }
                            else -> {
                                handlePurchase(purchase)
                            }

                        }
                    }
                }

                // Posted after the loop so updateState sees the final value. With several owned
                // purchases, purchaseTime keeps the last one's time.
                handler.sendEmptyMessage(2)

            } else {
                // On a failed query, purchased and purchaseTime keep their earlier values.
                if (intent.getBooleanExtra("TurnToSell", false)) {
                    intent.removeExtra("TurnToSell")
                    startActivityForResult(Intent(this, SellActivity::class.java), 100)
                }
            }
        }
    }

    // purchaseTime is set before the acknowledgement starts, so it is already in place when the
    // listener sets purchased; a later purchase in the same loop overwrites it.
    private fun handlePurchase(purchase: Purchase) {

        // update time
        purchaseTime = purchase.purchaseTime

        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams,
            acknowledgePurchaseResponseListener
        )

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to vpnHelper first, whatever its code.
        vpnHelper.onActivityResult(requestCode, resultCode, data)
        // 200 reports a purchase made in SellActivity; the time falls back to 0 when data or the
        // extra is missing.
        if (resultCode == 200) {
            purchased = true
            purchaseTime = data?.getLongExtra("PurchaseTime", 0) ?: 0
            handler.sendEmptyMessage(2)
        } else if (resultCode == 201) {
            // 201 carries a server choice. It is saved so updateServerView and the next picker
            // read it, and when subscribed a connection to the new server starts at once.
            val serverPosition = data?.getIntExtra("ServerPosition", 0) ?: 0
            SPUtils.getInstance().put("ServerPosition", serverPosition)
            updateServerView()
            if (purchased) {
                vpnHelper.newServer()
            }
        }
    }

    private fun updateServerView() {
        // Positions 1 to 5 map to fixed names and flag icons; 0 or any other value shows Recommend
        // with no icon.
        when (SPUtils.getInstance().getInt("ServerPosition", 0)) {
            1 -> {
                tv_server_name.text = "USA"
                tv_server_name.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.image_flag_usa,
                    0,
                    0,
                    0
                )
            }
            2 -> {
                tv_server_name.text = "Taiwan"
                tv_server_name.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.image_flag_taiwan,
                    0,
                    0,
                    0
                )
            }
            3 -> {
                tv_server_name.text = "Japan"
                tv_server_name.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.image_flag_japan,
                    0,
                    0,
                    0
                )
            }
            4 -> {
                tv_server_name.text = "Finland"
                tv_server_name.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.image_flag_default,
                    0,
                    0,
                    0
                )
            }
            5 -> {
                tv_server_name.text = "HongKong"
                tv_server_name.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.image_flag_taiwan,
                    0,
                    0,
                    0
                )
            }
            else -> {
                tv_server_name.text = "Recommend"
                tv_server_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    private fun updateState() {
        if (purchased) {
            tv_get_vpn.visibility = View.GONE
        } else {
            tv_get_vpn.visibility = View.VISIBLE
            // When not subscribed, a session that is connecting or connected is stopped. A query
            // that finds no subscription therefore also ends the tunnel.
            if (connectionState != 0) {
                vpnHelper.stopVpn()
            }
        }
    }

    // 检测网络是否正常
    private fun checkNetwork(): Boolean {
        return if (NetworkUtils.isConnected()) {
            true
        } else {
            ToastUtils.showShort("no network")
            false
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the vpnHelper.onResume call in onResume.
        vpnHelper.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (billingClient != null) {
            // Releases the billing service connection when the activity is destroyed.
            billingClient?.endConnection()
        }
    }
}
