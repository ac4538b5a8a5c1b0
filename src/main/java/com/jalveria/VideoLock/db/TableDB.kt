/*
 * Holds the database name, the schema version, and the table and column names that SecretDB and
 * QueryDB share.
 */
package com.jalveria.VideoLock.db

object TableDB {
    /**
     * Passed to SecretDB, whose constructor takes its file path from Common instead.
     */
    const val DB_NAME = "Apx_Videolocker"
    const val DB_VERSION = 1

    /** Tables for video locker DB **/
    object TB_FILE_DETAIL {
        /**
         * The number in each CL_n name is the column's position counting from 1, so its cursor
         * index under SELECT * is n minus 1.
         */
        const val NAME = "filedetails"
        const val CL_1_FILE_ID = "file_id"
        const val CL_2_FILE_NAME = "file_name"
        const val CL_3_FILE_TYPE = "file_type"
        const val CL_4_FILE_EXT = "file_ext"
        const val CL_5_FILE_ACTIVE = "file_active"
        const val CL_6_FILE_DATE = "file_date"
        const val CL_7_FILE_MODIFIED_DATE = "file_modified_date"
        const val CL_8_ORIGINAL_FILE_URL = "original_file_url"
        const val CL_9_FILE_DATA = "file_data"
        const val CL_10_FILE_SIZE = "file_size"
        const val CL_11_FILE_FOLDER_NAME = "file_folder_name"
        const val CL_12_APP_FILE_URL = "app_file_url"
        const val CL_13_IS_RECYCLED = "is_recycled"
    }
}
