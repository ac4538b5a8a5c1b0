package com.jalveria.VideoLock.numberkeyboard

/**
 * Receives the key presses of a NumberKeyboard.
 */
interface NumberKeyboardListener {
    fun onNumberClicked(number: Int)
    fun onLeftAuxButtonClicked()
    fun onRightAuxButtonClicked()
}
