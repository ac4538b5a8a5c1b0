/*
 * Mutable holder of a folder string and nullable lists of paths and boolean flags.
 */
package com.jalveria.VideoLock.bean

class Model_images {

     var str_folder: String? = null
    var al_imagepath: ArrayList<String>? = null
    var al_check: ArrayList<Boolean>? = null
}
