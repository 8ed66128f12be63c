/*
 * Keeps at most one RadioButton checked among all descendants at any depth, found by a recursive
 * walk of the child views. Listeners are attached once, in onFinishInflate, so a button added
 * after inflation gets no listener, though check still reaches it. A tap that checks a button goes
 * through check, which stores the id and sets every found button's state to match it.
 */
package com.altafen.flashvpn.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

/**
 * A radio group whose RadioButtons may sit inside nested layouts: checking one, by code or by tap, unchecks
 * the others.
 */
class NestedRadioGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var checkedRadioButtonId = View.NO_ID
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        radioButtons(this).forEach { button ->
            button.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && checkedRadioButtonId != button.id) {
                    check(button.id)
                }
            }
        }
    }

    fun check(id: Int) {
        checkedRadioButtonId = id
        radioButtons(this).forEach { it.isChecked = it.id == id }
    }

    private fun radioButtons(group: ViewGroup): List<RadioButton> =
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap {
            when (it) {
                is RadioButton -> listOf(it)
                is ViewGroup -> radioButtons(it)
                else -> emptyList()
            }
        }
}
