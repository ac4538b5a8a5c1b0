/*
 * Reads and writes the filedetails table through a SecretDB helper that the constructor opens for
 * writing. Each method runs one query or statement and then, on its normal path, closes the
 * database, and several also close the helper, so an instance serves one call and a new QueryDB is
 * needed per operation. Updates and single deletes find rows by original_file_url, while reads
 * filter by file_type, folder name, the file_active value and the is_recycled flag. Errors inside
 * the try blocks are printed and turn into false or an empty list instead of being thrown.
 */
package com.jalveria.VideoLock.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.FolderBean

class QueryDB {
    var dbh: SecretDB
    /**
     * Opened once in the constructor; methods close it and nothing reopens it.
     */
    var db: SQLiteDatabase

    constructor(context: Context) {
        dbh = SecretDB(context,TableDB.DB_NAME,null, TableDB.DB_VERSION)
        db = dbh.getWritableDatabase()

    }

    /**
     * Returns true only when SQLite reports a new row id; a -1 result or an exception gives false.
     * file_id comes from AUTOINCREMENT, and is_recycled is not put, so it takes its column default
     * of 0 and the new row starts as not recycled.
     */
    fun insertFile(bean: FileBean): Boolean {
        var status: Boolean = false
        try {
            val cv = ContentValues()
            cv.put(TableDB.TB_FILE_DETAIL.CL_2_FILE_NAME, bean.file_name)
            cv.put(TableDB.TB_FILE_DETAIL.CL_3_FILE_TYPE, bean.file_type)
            cv.put(TableDB.TB_FILE_DETAIL.CL_4_FILE_EXT, bean.file_ext)
            cv.put(TableDB.TB_FILE_DETAIL.CL_5_FILE_ACTIVE, bean.file_active)
            cv.put(TableDB.TB_FILE_DETAIL.CL_6_FILE_DATE, bean.file_date)
            cv.put(TableDB.TB_FILE_DETAIL.CL_7_FILE_MODIFIED_DATE, bean.file_modified_date)
            cv.put(TableDB.TB_FILE_DETAIL.CL_8_ORIGINAL_FILE_URL, bean.org_img_file_url)
            cv.put(TableDB.TB_FILE_DETAIL.CL_9_FILE_DATA, bean.file_data)
            cv.put(TableDB.TB_FILE_DETAIL.CL_10_FILE_SIZE, bean.file_size)
            cv.put(TableDB.TB_FILE_DETAIL.CL_11_FILE_FOLDER_NAME, bean.file_folder_name)
            cv.put(TableDB.TB_FILE_DETAIL.CL_12_APP_FILE_URL, bean.app_file_url)
            if (db.insert(TableDB.TB_FILE_DETAIL.NAME, null, cv) == -1L) {
                status = false
            } else {
                status = true
            }
        } catch (se: Exception) {
            db.close()
            dbh.close()
            se.printStackTrace()
        } finally {
            db.close()
            dbh.close()
        }
        return status


    }

    /**
     * Builds a folder summary from each file row of the given type, taking folder name, app URL,
     * size and modified date from that row. A second query counts that folder's rows with
     * file_active '1' and is_recycled '0', and the bean is kept only when the count is above zero.
     * For example, a folder whose two files are both recycled yields no entry.
     */
    fun getFolderDetails(type: String): ArrayList<FolderBean> {
        val al = ArrayList<FolderBean>()
        var c: Cursor? = null
        try {
            c = db.rawQuery(
                "SELECT " + TableDB.TB_FILE_DETAIL.CL_11_FILE_FOLDER_NAME + ", " + TableDB.TB_FILE_DETAIL.CL_12_APP_FILE_URL + "," + TableDB.TB_FILE_DETAIL.CL_10_FILE_SIZE + "," + TableDB.TB_FILE_DETAIL.CL_7_FILE_MODIFIED_DATE + " FROM " + TableDB.TB_FILE_DETAIL.NAME + " where file_type = ? ",
                arrayOf(type)
            )
            // The count check guards moveToFirst, because the do-while reads a row before it tests
            // for more; with no rows the list stays empty.
            if (c.count > 0) {
                c.moveToFirst()
                do {
                    val fb = FolderBean()
                    // Indexes 0 and 1 follow the SELECT list order, folder name then app URL,
                    // while size and date are looked up by column name.
                    fb.folderName = c.getString(0)
                    fb.folderFileUrl = c.getString(1)
                    fb.fileSize = c.getString(c.getColumnIndex(TableDB.TB_FILE_DETAIL.CL_10_FILE_SIZE))
                    fb.fileModified = c.getString(c.getColumnIndex(TableDB.TB_FILE_DETAIL.CL_7_FILE_MODIFIED_DATE))
                    // count the active, non-recycled files of this folder
                    val newC = db.rawQuery(
                        "SELECT * FROM " + TableDB.TB_FILE_DETAIL.NAME + " where file_type = ? AND " + TableDB.TB_FILE_DETAIL.CL_11_FILE_FOLDER_NAME + " = ? AND " + TableDB.TB_FILE_DETAIL.CL_5_FILE_ACTIVE + " = '1' AND " + TableDB.TB_FILE_DETAIL.CL_13_IS_RECYCLED + " = '0'",
                        arrayOf(type, c.getString(0))
                    )
                    // The inner cursor is closed on both branches, so no cursor is left open for
                    // any outer row.
                    if (newC.count > 0) {
                        fb.folderCount = newC.count
                        al.add(fb)
                        newC.close()
                    } else
                        newC.close()
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
            db.close()
        }
        return al
    }

    /**
     * Lists file rows of one type and file_active value. With recylced true, folderName is ignored
     * and rows with is_recycled 1 from all folders come back; otherwise only the rows of that
     * folder that are not recycled. Comparing the INTEGER is_recycled column with the text '1' or
     * '0' matches because SQLite applies the column's numeric affinity to the literal.
     */
    fun getImageDetails(
        type: String,
        folderName: String,
        active: String,
        recylced: Boolean
    ): ArrayList<FileBean> {
        val al = ArrayList<FileBean>()
        var c: Cursor? = null
        try {
            if (recylced)
                c = db.rawQuery(
                    "SELECT * FROM " + TableDB.TB_FILE_DETAIL.NAME + " where file_type = ? AND " + TableDB.TB_FILE_DETAIL.CL_5_FILE_ACTIVE + " = ? AND " + TableDB.TB_FILE_DETAIL.CL_13_IS_RECYCLED + " = '1'",
                    arrayOf(type, active)
                )
            else
                c = db.rawQuery(
                    "SELECT * FROM " + TableDB.TB_FILE_DETAIL.NAME + " where file_type = ? AND " + TableDB.TB_FILE_DETAIL.CL_11_FILE_FOLDER_NAME + " = ? AND " + TableDB.TB_FILE_DETAIL.CL_5_FILE_ACTIVE + " = ? AND " + TableDB.TB_FILE_DETAIL.CL_13_IS_RECYCLED + " = '0'",
                    arrayOf(type, folderName, active)
                )
            if (c.count > 0) {
                c.moveToFirst()
                do {
                    val fb = FileBean()
                    // SELECT * returns columns in CREATE TABLE order, so index 0 is file_id,
                    // indexes 1 to 11 are CL_2 to CL_12, and is_recycled at index 12 is not read.
                    // Adding or reordering columns in SecretDB would shift these indexes.
                    fb.file_name = c.getString(1)
                    fb.file_type = c.getString(2)
                    fb.file_ext = c.getString(3)
                    fb.file_active = c.getString(4)
                    fb.file_date = c.getString(5)
                    fb.file_modified_date = c.getString(6)
                    fb.org_img_file_url = c.getString(7)
                    fb.file_data = c.getString(8)
                    fb.file_size = c.getString(9)
                    fb.file_folder_name = c.getString(10)
                    fb.app_file_url = c.getString(11)
                    al.add(fb)
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
            db.close()
        }
        return al
    }

    /**
     * Sets is_recycled on every row whose original_file_url equals url and returns true when at
     * least one row changed. Through the column's integer affinity, a text status such as "1" is
     * stored as the integer 1, and a null status stores NULL, which matches neither the '0' nor
     * the '1' filter in the reads.
     */
    fun updateRecycler(url: String, status: String?): Boolean {
        val cv = ContentValues()
        cv.put(TableDB.TB_FILE_DETAIL.CL_13_IS_RECYCLED, status)
        val crs = db.update(
            TableDB.TB_FILE_DETAIL.NAME,
            cv,
            TableDB.TB_FILE_DETAIL.CL_8_ORIGINAL_FILE_URL + " = ?",
            arrayOf(url)
        )
        db.close()
        dbh.close()
        return crs > 0

    }

    /**
     * Removes every row with that original_file_url, duplicates included, and reports nothing
     * about how many went.
     */
    fun deleteImage(url: String) {
        db.delete(
            TableDB.TB_FILE_DETAIL.NAME,
            TableDB.TB_FILE_DETAIL.CL_8_ORIGINAL_FILE_URL + " = ?",
            arrayOf(url)
        )
        db.close()
        dbh.close()
    }

    /**
     * Deletes all rows that match both file_type and folder name, using bound arguments. The table
     * name is written literally here and must stay equal to TableDB.TB_FILE_DETAIL.NAME. The list
     * is never filled, so the result is always empty.
     */
    fun delete_all_breakin(type: String, folderName: String): ArrayList<FileBean> {
        val al: ArrayList<FileBean> = ArrayList<FileBean>()
        try {
            db.execSQL("delete from filedetails WHERE file_type=? AND file_folder_name=?", arrayOf<Any>(type, folderName))
            db.close()
            dbh.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return al
    }
}
