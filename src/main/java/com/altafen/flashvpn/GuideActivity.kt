/*
 * Shows a full-screen guide page whose only action opens MainActivity with the "TurnToSell" extra
 * set to true, then closes the guide.
 */
package com.altafen.flashvpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.blankj.utilcode.util.BarUtils

class GuideActivity : AppCompatActivity() {
    lateinit var billingClient: BillingClient
    lateinit var skuDetails: SkuDetails
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        BarUtils.setStatusBarLightMode(this, false)
        BarUtils.transparentStatusBar(this)
        // The status bar is transparent, so the layout draws beneath it; this margin pushes the
        // top view down by the bar's height.
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById<View>(R.id.view_top))
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                ).putExtra("TurnToSell", true)
            )
            // Finishing here means pressing Back in MainActivity does not return to the guide.
            finish()
        }
    }
}
