/*
 * Shows the settings screen and switches it to a purchased state. The launching intent supplies
 * the first purchase flag and time, and the purchase screen can report a new purchase through the
 * activity result. Both paths end in one view refresh. A purchase reported back is also passed on
 * to whoever opened this screen.
 */
package com.altafen.flashvpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils

class SettingActivity : AppCompatActivity() {
    /**
     * Read by updateView; set from the intent extras in onCreate and overwritten when a result
     * code of 200 arrives.
     */
    var purchased = false
    var purchaseTime = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.iv_left))

        // Missing extras fall back to not purchased and a time of 0.
        purchased = intent.getBooleanExtra("Purchased",false)
        purchaseTime = intent.getLongExtra("PurchaseTime", 0)

        updateView()

        findViewById<ImageView>(R.id.iv_left).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tv_get_vpn).setOnClickListener {
            // Request code 100 is never checked in onActivityResult; only the result code decides.
            startActivityForResult(Intent(this, SellActivity::class.java),100)
        }
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebActivity.startActivity(this,"Privacy Policy", "https://docs.example/privacy-policy")
        }
        findViewById<TextView>(R.id.tv_terms_of_use).setOnClickListener {
            WebActivity.startActivity(this,"Terms of Use", "https://docs.example/terms-of-use")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code of 200 counts as a purchase; the time falls back to 0 when data is null
        // or lacks the extra.
        if(resultCode==200) {
            purchased = true
            purchaseTime = data?.getLongExtra("PurchaseTime", 0)?:0
            updateView()
            // Forwards code 200 with the purchase time so the caller can update its own state too.
            setResult(200, Intent().putExtra("PurchaseTime", purchaseTime))
        }
    }

    private fun updateView() {
        // Only the purchased branch touches the views, so a false flag leaves the layout as
        // inflated and never undoes an earlier purchased display.
        if(purchased) {
            findViewById<TextView>(R.id.tv_tips1).text = "Dear VIP"
            findViewById<TextView>(R.id.tv_tips2).text = "Now you have access to all the functions."
            // Valid for one year (365 days) from the purchase time
            findViewById<TextView>(R.id.tv_valid_until).text = TimeUtils.millis2String(
                purchaseTime+ 31536000000L,"yyyy.MM.dd")
            // Once purchased, the buy button is hidden and the expiry date is shown in its place.
            findViewById<TextView>(R.id.tv_get_vpn).visibility = View.GONE
            findViewById<TextView>(R.id.tv_valid_until).visibility = View.VISIBLE
        }
    }
}
