/*
 * Mutable pair of a title and a value string, both empty by default.
 */
package com.jalveria.VideoLock.bean

class viewItem {
    var title: String = ""
    var value: String = ""
}
