/*
 * Mutable pair of an integer image id and a text string, set together.
 */
package com.jalveria.VideoLock.bean

class Datatype {


    var txt: String = ""
    var imageId: Int = 0

    public constructor(imageId: Int, txt: String) {
        this.imageId = imageId
        this.txt = txt
    }
}
