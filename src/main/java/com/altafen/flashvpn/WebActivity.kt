/*
 * Shows a titled page in a WebView. Callers launch it through the companion startActivity, which
 * packs the title and URL into extras that onCreate reads back.
 */
package com.altafen.flashvpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.BarUtils

class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.iv_left))

        findViewById<ImageView>(R.id.iv_left).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("Title")

        // JavaScript is on, and the wide viewport with overview mode scales pages to the screen
        // width.
        findViewById<WebView>(R.id.wv_body).settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // A missing Url extra leaves the view blank instead of failing.
        intent.getStringExtra("Url")?.let { findViewById<WebView>(R.id.wv_body).loadUrl(it) }
    }

    companion object {
        fun startActivity(activity: Activity, title : String, url : String) {
            activity.startActivity(Intent(activity, WebActivity::class.java)
                .putExtra("Title", title).putExtra("Url", url))
        }
    }
}
