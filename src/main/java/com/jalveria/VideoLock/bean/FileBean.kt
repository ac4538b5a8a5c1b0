/*
 * Mutable record for one filedetails row, minus its id and recycle flag; QueryDB maps each field
 * to the column of like name.
 */
package com.jalveria.VideoLock.bean

class FileBean {

    var file_name: String = ""
    var file_type: String = ""
    var file_ext: String = ""
    var file_active: String = ""
    var file_date: String = ""
    var file_modified_date: String = ""
    var org_img_file_url: String = ""
    var file_data: String = ""
    var file_size: String = ""
    var file_folder_name: String = ""
    var app_file_url: String = ""
}
