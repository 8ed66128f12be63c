/*
 * Shows a radio list of server choices and preselects the one whose position comes in the
 * launching intent. When the screen is left, it hands the newly chosen position back. Two mirrored
 * lookup tables translate between positions and radio button ids, so the same numbering goes in
 * and comes out.
 */
package com.altafen.flashvpn

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.altafen.flashvpn.view.DialogHelper
import com.altafen.flashvpn.view.NestedRadioGroup

class SelectServerActivity : AppCompatActivity() {

    lateinit var loadingDialog: Dialog

    /**
     * Position received at launch. On exit it is compared with the checked button to decide
     * whether a result is sent.
     */
    var serverPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_server)
        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.iv_left))

        loadingDialog = DialogHelper.getLoadingDialog(this, null)

        // A missing extra falls back to 0, which checks the recommend button.
        serverPosition = intent.getIntExtra("ServerPosition", 0)
        findViewById<NestedRadioGroup>(R.id.rg_server).check(getIdByPosition(serverPosition))

        findViewById<ImageView>(R.id.iv_left).setOnClickListener { onBackPressed() }

    }

    override fun onBackPressed() {
        val position = getPositionById(findViewById<NestedRadioGroup>(R.id.rg_server).checkedRadioButtonId)
        // Example: launched with 2 and left with Japan checked gives 3, so result 201 carries 3.
        // Left with Taiwan still checked, no result is set. This must run before
        // super.onBackPressed, which finishes the activity.
        if (serverPosition != position) {
            setResult(201, intent.putExtra("ServerPosition", position))
        }
        super.onBackPressed()
    }

    /**
     * Any position outside 1..5, negatives included, maps to the recommend button. getPositionById
     * must stay its exact inverse.
     */
    private fun getIdByPosition(serverPosition: Int): Int {
        return when (serverPosition) {
            5 -> R.id.rb_hongkong
            4 -> R.id.rb_finland
            3 -> R.id.rb_japan
            2 -> R.id.rb_taiwan
            1 -> R.id.rb_usa
            else -> R.id.rb_recommend
        }
    }

    /**
     * Unknown ids, including -1 when nothing is checked, map to 0.
     */
    private fun getPositionById(serverPositionId: Int): Int {
        return when (serverPositionId) {
            R.id.rb_hongkong -> 5
            R.id.rb_finland -> 4
            R.id.rb_japan -> 3
            R.id.rb_taiwan -> 2
            R.id.rb_usa -> 1
            else -> 0
        }
    }

}
