// Stand-in for SQLCipher's database class: its native library cannot load on the JVM, so the
// members the app calls hand on to android.database.sqlite. The password is accepted and unused.
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.io.Closeable

class SQLiteDatabase internal constructor(private val db: android.database.sqlite.SQLiteDatabase) : Closeable {

    companion object {
        /**
         * This stub's body is empty, so no native library is loaded, unlike SQLCipher, whose
         * loadLibs loads its native libraries before any database can be opened.
         */
        @JvmStatic
        fun loadLibs(context: Context) {}
    }

    fun execSQL(sql: String) = db.execSQL(sql)
    fun execSQL(sql: String, bindArgs: Array<out Any?>) = db.execSQL(sql, bindArgs)
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)
    fun query(
        table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        groupBy: String?, having: String?, orderBy: String?
    ): Cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = db.insert(table, nullColumnHack, values)
    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)
    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db.delete(table, whereClause, whereArgs)
    fun compileStatement(sql: String) = SQLiteStatement(db.compileStatement(sql))
    fun beginTransaction() = db.beginTransaction()
    fun beginTransactionNonExclusive() = db.beginTransactionNonExclusive()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()
    fun inTransaction(): Boolean = db.inTransaction()
    fun enableWriteAheadLogging(): Boolean = db.enableWriteAheadLogging()
    override fun close() = db.close()
}
