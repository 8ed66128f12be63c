/*
 * Sells a yearly subscription through the Play Billing client. On creation it builds the client,
 * connects, and on success preloads the subscription details, so a later buy tap can launch the
 * purchase flow at once. Failed connections are retried through a main-thread handler with growing
 * delays, tracked by a counter that also tells the buy button whether the last setup succeeded.
 * Purchases are either reported straight back or acknowledged first, and both paths finish with
 * result 200 carrying the purchase time.
 */
package com.altafen.flashvpn

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.altafen.flashvpn.adapter.BannerVpnAdapter
import com.altafen.flashvpn.bean.BannerBean
import com.altafen.flashvpn.utils.ActionHelper
import com.altafen.flashvpn.utils.showInterstitialAd
import com.altafen.flashvpn.view.DialogHelper
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

class SellActivity : AppCompatActivity() {

    /**
     * Time of the purchase being reported, sent back with result 200.
     */
    var purchaseTime = 0L

    lateinit var loadingDialog: Dialog

    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener

    lateinit var billingClientStateListener: BillingClientStateListener

    lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener

    lateinit var billingClient: BillingClient

    /**
     * Cached subscription details. Null until a query returns at least one entry.
     */
    var skuDetails: SkuDetails? = null

    /**
     * Message 0 starts another connection attempt. Message 1 preloads subscription details without
     * launching the purchase flow.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0)
                clientConnection()
            else if (msg.what == 1)
                querySku(false)
        }
    }

    /**
     * Connection attempts since the last successful setup. 0 means the client is ready, and buy()
     * relies on that.
     */
    var connectionNum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell)
        BarUtils.setStatusBarLightMode(this, false)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.iv_close))

        loadingDialog = DialogHelper.getLoadingDialog(this, null)

        setListener()

        init()

        ActionHelper.doAction("sellpage")
    }

    private fun setListener() {
        // An OK result with a non-empty list handles each purchase and returns. An OK result with
        // a null or empty list falls through to the toast showing debugMessage.
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            LogUtils.i("PurchasesUpdatedListener:${GsonUtils.toJson(billingResult)}===>${GsonUtils.toJson(purchases)}")
            //支付成功
            var showSuccess = false
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (!purchases.isNullOrEmpty()) {
                    for (purchase in purchases) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                handlePurchase(purchase)
                            }
                            Purchase.PurchaseState.PURCHASED -> {   //confirm the purchase
                                // Already acknowledged purchases finish the page below.
                                // Unacknowledged ones finish later from
                                // acknowledgePurchaseResponseListener.
                                if (purchase.isAcknowledged) {  //confirmed already
                                    purchaseTime = purchase.purchaseTime
                                    //刷新支付结果
                                    showSuccess = true
                                } else {    //need to confirm
                                    handlePurchase(purchase)
                                }
                            }
                            Purchase.PurchaseState.PENDING -> {
                                handlePurchase(purchase)
                            }
                        }
                    }
                    // If any purchase in the list is already acknowledged, the page finishes with
                    // that purchase time, even if acknowledgements were started for others in the
                    // same list.
                    if (showSuccess) {
                        setResult(200, Intent().putExtra("PurchaseTime", purchaseTime))
                        finish()
                    }
                    return@PurchasesUpdatedListener
                }
            }

            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // User presses the return key or cancels payment
                ToastUtils.showShort("Transaction cancelled")
                // A cancelled purchase also goes through the interstitial, like leaving the page.
                showInterstitialAd(this)
            } else {
                //交易失败
                ToastUtils.showShort(billingResult.debugMessage)
            }

        }

        billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Dismissed first because clientConnection shows it for every attempt.
                loadingDialog.dismiss()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Reset so buy() treats the client as ready and the retry delays restart from
                    // the shortest.
                    connectionNum = 0
                    handler.sendEmptyMessage(1)
                } else {
                    reConnect()
                }
            }

            override fun onBillingServiceDisconnected() {
                reConnect()
            }

        }
        // Only an OK acknowledgement logs success and closes the page with result 200.
        acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                ActionHelper.doAction("buy_success")
                LogUtils.i("buy_success")
                setResult(200, Intent().putExtra("PurchaseTime", purchaseTime))
                ToastUtils.showShort("success")
                finish()
            }
        }
        setOnClickListener()
    }

    /**
     * The delay follows the attempt count: a failed first attempt waits 5 s, the second 60 s and
     * the third 300 s. After a fourth failure no retry is scheduled. A drop after a successful
     * setup (count 0) waits 5 s. Nothing is scheduled once the activity is finishing.
     */
    private fun reConnect() {
        if (!isFinishing) {
            when (connectionNum) {
                0, 1 -> handler.sendEmptyMessageDelayed(0, 5000)
                2 -> handler.sendEmptyMessageDelayed(0, 60000)
                3 -> handler.sendEmptyMessageDelayed(0, 300000)
            }
        }
    }

    private fun setOnClickListener() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tv_btn_buy).setOnClickListener { buy() }
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebActivity.startActivity(
                this, "Privacy Policy", "https://docs.vpnvendor.example/privacy-policy")
        }
        findViewById<TextView>(R.id.tv_terms_of_use).setOnClickListener {
            WebActivity.startActivity(
                this, "Terms of Use", "https://docs.vpnvendor.example/terms-of-use")
        }
        // Restore takes the same path as the buy button.
        findViewById<TextView>(R.id.tv_restore).setOnClickListener { buy() }
    }

    private fun buy() {
        ActionHelper.doAction("click_buy")
        // Example: after a failed setup the count is at least 1, so a tap shows a toast and starts
        // one more connection attempt instead of purchasing.
        if (connectionNum == 0) {
            subscribe()
        } else {
            ToastUtils.showShort("Google Play not connected.")
            clientConnection()
        }
    }

    private fun init() {
        // The billing client built next needs purchasesUpdatedListener, which setListener must
        // already have assigned before init runs.
        initBanner()
        //设置监听回调
        billingClient = BillingClient.newBuilder(this)  //创建client
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        clientConnection()
    }

    /**
     * Each call counts one attempt and shows the dialog that onBillingSetupFinished dismisses.
     */
    private fun clientConnection() {
        if (!isFinishing) {
            loadingDialog.show()
            connectionNum++
            //连接服务
            billingClient.startConnection(billingClientStateListener)
        }

    }

    private fun initBanner() {
        val bannerList = ArrayList<BannerBean>()
        bannerList.add(BannerBean(
            R.drawable.image_banner_1, Color.parseColor("#73C6FF"),
            "Secure access，worldwide", "Connect reliably from anywhere, to anywhere \n through our network of high-speed servers."))
        bannerList.add(BannerBean(
            R.drawable.image_banner_2, Color.parseColor("#D8E447"),
            "Stronger Data Protection", "Take charge of your online privacy and security \n with best-in-class encryption."))
        bannerList.add(BannerBean(
            R.drawable.image_banner_3, Color.parseColor("#8ED8FF"),
            "Works Seamlessly Everywhere", "Experience the internet the way it’s meant to be. On \n the go, or on your couch."))
        bannerList.add(BannerBean(
            R.drawable.image_banner_4, Color.parseColor("#FFAD82"),
            "Lightning-quick Connectivity", "Our VPN network is built for speed, powered by \n next-generation technology."))
        // Binds the carousel to this activity's lifecycle and links it to the circle indicator in
        // the layout.
        findViewById<Banner<BannerBean, BannerVpnAdapter>>(R.id.banner_vpn)
            .addBannerLifecycleObserver(this)
            .setAdapter(BannerVpnAdapter(this, bannerList))
            .setIntercept(false)
            .setIndicator(findViewById<CircleIndicator>(R.id.rli_vpn), false)
    }

    /**
     * With no cached details it queries first and re-enters itself from the query callback. With
     * details it launches the purchase flow, whose outcome arrives in purchasesUpdatedListener.
     */
    private fun subscribe() {
        //查询12个月期限的配置
        if (skuDetails == null) {
            querySku(true)
        } else {
            // 加载支付配置
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()
            //调用支付方法
            billingClient.launchBillingFlow(this, flowParams).responseCode
        }
    }

    private fun querySku(andRun: Boolean) {
        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        //开始配置
        loadingDialog.show()
        // A single product id is queried as a subscription, and only the first returned entry is
        // kept.
        val queryList: MutableList<String> = ArrayList()
        queryList.add("flashvpn_year_1")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(queryList)
            .setType(BillingClient.SkuType.SUBS) // SkuType.SUBS for subscription
            .build()
        //开始查询配置信息
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailList ->
            loadingDialog.dismiss()
            // A null or empty list shows a toast and leaves skuDetails null, so the next buy tap
            // queries again.
            if (skuDetailList.isNullOrEmpty()) {
                ToastUtils.showShort("no options")
            } else {
                skuDetails = skuDetailList[0]
                // andRun is false for the preload after connecting and true when a buy tap found
                // no cached details.
                if (andRun) {
                    subscribe()
                }
            }
        }
    }

    /**
     * Stores the purchase time before acknowledging, so the success listener can return it with
     * the result.
     */
    private fun handlePurchase(purchase: Purchase) {
        purchaseTime = purchase.purchaseTime
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        loadingDialog.show()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the connection opened in init when the activity is destroyed.
        billingClient.endConnection()
    }

    override fun onBackPressed() {
        // The real back action runs only inside the callback passed to showInterstitialAd.
        showInterstitialAd(this) { super.onBackPressed() }
    }
}
