/*
 * SQLite open helper that creates the single filedetails table the first time the database is
 * opened. The file location comes from Common(context).DB_PATH() rather than from the name
 * argument. QueryDB builds one of these for each of its instances.
 */
package com.jalveria.VideoLock.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalveria.VideoLock.support.Common

class SecretDB : SQLiteOpenHelper {
    var con: Context?

    constructor(
        context: Context?,
        name: String?,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
    ) : super(context, Common(context!!).DB_PATH(), factory, version) {
        // A null context throws a NullPointerException in the super call above, before this line
        // runs.
        this.con = context
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet. The column order here
     * fixes the cursor indexes that QueryDB.getImageDetails reads, and the default of 0 for
     * is_recycled marks inserted rows as not recycled.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS " + TableDB.TB_FILE_DETAIL.NAME + "("
                    + TableDB.TB_FILE_DETAIL.CL_1_FILE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TableDB.TB_FILE_DETAIL.CL_2_FILE_NAME + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_3_FILE_TYPE + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_4_FILE_EXT + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_5_FILE_ACTIVE + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_6_FILE_DATE + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_7_FILE_MODIFIED_DATE + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_8_ORIGINAL_FILE_URL + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_9_FILE_DATA + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_10_FILE_SIZE + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_11_FILE_FOLDER_NAME + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_12_APP_FILE_URL + " TEXT, "
                    + TableDB.TB_FILE_DETAIL.CL_13_IS_RECYCLED + " INTEGER DEFAULT 0)"
        )
    }

    /**
     * Empty, so raising DB_VERSION runs no migration and an existing table keeps its old columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
