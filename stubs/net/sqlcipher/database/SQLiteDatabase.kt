// Stand-in for SQLCipher's SQLiteDatabase and SQLiteOpenHelper (net.sqlcipher.database). The
// served SQLCipher AAR holds only Android devices' native libraries, which cannot load on this
// host, so both hand on to Android's own android.database.sqlite, which Robolectric runs. The key
// is passed and not used: the database is not encrypted.
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.Cursor
import net.sqlcipher.CursorOf

class SQLiteDatabase(private val db: android.database.sqlite.SQLiteDatabase) {

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = CursorOf(db.rawQuery(sql, selectionArgs))

    fun query(table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
              groupBy: String?, having: String?, orderBy: String?): Cursor =
        CursorOf(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy))

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = db.insert(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db.delete(table, whereClause, whereArgs)

    companion object {
        /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
        @JvmStatic
        fun loadLibs(context: Context) {}
    }
}

abstract class SQLiteOpenHelper(context: Context, name: String?, factory: Any?, version: Int) {
    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))
        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    fun getReadableDatabase(password: String) = SQLiteDatabase(helper.readableDatabase)

    fun getWritableDatabase(password: String) = SQLiteDatabase(helper.writableDatabase)
}
