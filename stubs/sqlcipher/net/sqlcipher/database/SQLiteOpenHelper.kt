// Stand-in for SQLCipher's open helper: android.database.sqlite's helper underneath, the app's
// callbacks given the stand-in database. The password is accepted and unused.
package net.sqlcipher.database

import android.content.Context

/**
 * The factory argument is dropped and null is passed to the platform helper, whereas SQLCipher's
 * helper uses a given factory to create cursors.
 */
abstract class SQLiteOpenHelper(context: Context, name: String?, factory: Any?, version: Int) {

    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onConfigure(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onConfigure(SQLiteDatabase(db))
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))
        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    open fun onConfigure(db: SQLiteDatabase) {}
    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    fun getWritableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.writableDatabase)
    fun getReadableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.readableDatabase)
}
