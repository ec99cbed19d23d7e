// Stand-in for SQLCipher's compiled statement, handing on to android.database.sqlite.
package net.sqlcipher.database

import java.io.Closeable

/**
 * Only these binders and executeInsert are exposed, unlike SQLCipher's statement, which also
 * offers execute and bindBlob.
 */
class SQLiteStatement internal constructor(private val statement: android.database.sqlite.SQLiteStatement) : Closeable {
    fun bindString(index: Int, value: String) = statement.bindString(index, value)
    fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)
    fun bindNull(index: Int) = statement.bindNull(index)
    fun clearBindings() = statement.clearBindings()
    fun executeInsert(): Long = statement.executeInsert()
    override fun close() = statement.close()
}
