/*
 * Process-wide holder of one byte array; reading it before assignment throws.
 */
package com.jalveria.VideoLock.bean

object DataHolder {
    lateinit var data: ByteArray
}
