/*
 * Builds its keys in code as a vertical stack of four equal-weight rows, each holding three
 * equal-weight Buttons, and turns each click into one call on the single listener given to
 * setListener. The key's label alone decides which call is made: the two aux labels go to the aux
 * callbacks, and any other label is parsed as the digit it shows. Clicks made before setListener
 * do nothing.
 */
package com.jalveria.VideoLock.numberkeyboard

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/**
 * A 3x4 keypad built in code: 1-9, then the left aux key (backspace), 0 and the right aux key, left blank.
 */
class NumberKeyboard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var listener: NumberKeyboardListener? = null

    init {
        orientation = VERTICAL
        val keys = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", LEFT_AUX, "0", RIGHT_AUX)
        for (row in 0 until 4) {
            val rowLayout = LinearLayout(context)
            addView(rowLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f))
            for (column in 0 until 3) {
                // row * 3 + column walks the keys array row by row. For example, row 3, column 0
                // gives index 9, the left aux key.
                rowLayout.addView(createKey(keys[row * 3 + column]),
                        LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        }
    }

    private fun createKey(label: String): Button {
        val key = Button(context)
        key.text = label
        key.textSize = 22f
        key.setTextColor(Color.parseColor("#212121"))
        key.setBackgroundColor(Color.WHITE)
        key.setOnClickListener {
            when (label) {
                LEFT_AUX -> listener?.onLeftAuxButtonClicked()
                RIGHT_AUX -> listener?.onRightAuxButtonClicked()
                else -> listener?.onNumberClicked(label.toInt())
            }
        }
        return key
    }

    fun setListener(listener: NumberKeyboardListener) {
        this.listener = listener
    }

    companion object {
        private const val LEFT_AUX = "⌫"
        private const val RIGHT_AUX = ""
    }
}
