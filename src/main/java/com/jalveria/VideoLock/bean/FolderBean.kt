/*
 * Mutable folder summary; QueryDB.getFolderDetails fills every field except originalFolderUrl.
 */
package com.jalveria.VideoLock.bean

class FolderBean {

    var folderName: String = ""
    var folderFileUrl: String = ""
    var folderCount: Int = 0
    var fileSize: String = ""
    var fileModified: String = ""
    var originalFolderUrl: String = ""

}
