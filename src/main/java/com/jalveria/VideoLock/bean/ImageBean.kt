/*
 * Mutable image entry; byteArray and imgID must be assigned before being read, the other fields
 * start null.
 */
package com.jalveria.VideoLock.bean

class ImageBean {
    lateinit var byteArray: ByteArray
    var isEnable: Boolean? = null
    var isChecked: Boolean? = null
    var orginal_src_path: String? = null
    lateinit var imgID: String
    var fileSize: String? = null
    var fileModified: String? = null
}
