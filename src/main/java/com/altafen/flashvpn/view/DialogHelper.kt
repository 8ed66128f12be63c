/*
 * Builds a loading dialog in code, with no layout resource: a vertical, centred layout holding a
 * spinner and, only when text is non-null, a text line under it.
 */
package com.altafen.flashvpn.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object DialogHelper {
    /**
     * The loading dialog: a spinner, with the text under it when one is given.
     */
    fun getLoadingDialog(context: Context, text: String?): Dialog {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(48, 48, 48, 48)
        layout.addView(ProgressBar(context))
        if (text != null) {
            layout.addView(TextView(context).apply { this.text = text })
        }
        return Dialog(context).apply {
            setContentView(layout)
            // Back presses and outside taps cannot dismiss it, so whoever shows it must also
            // dismiss it.
            setCancelable(false)
        }
    }
}
