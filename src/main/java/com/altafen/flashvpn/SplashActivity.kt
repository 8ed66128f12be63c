/*
 * Routes a launch to the guide on the first run and to the main screen after that. It records an
 * "open" action, then closes itself.
 */
package com.altafen.flashvpn

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.SPUtils
import com.altafen.flashvpn.utils.ActionHelper

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A relaunch into an existing task just closes, so the running task comes forward instead
        // of a second copy.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        if (!isTaskRoot) {
            finish()
            return
        }

        // The flag defaults to true when unset and is cleared before the guide starts, so the
        // guide shows once.
        if (SPUtils.getInstance().getBoolean("FirstIn", true)) {
            SPUtils.getInstance().put("FirstIn", false)
            startActivity(Intent(this, GuideActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        ActionHelper.doAction("open")
        finish()
    }
}
