/*
 * Keeps an encrypted SQLite database of channels, watch history, favorites and per-playlist
 * settings, opened through SQLCipher with a passphrase obtained once from native code. The
 * companion loads the native library and lazily caches the passphrase, and the constructor loads
 * SQLCipher's own libraries. onConfigure, onCreate and onUpgrade shape the schema. Each public
 * method opens the writable database with that passphrase, does its work, and closes it through
 * use. Multi-row writes run inside one non-exclusive transaction, so a failure part way rolls back
 * every change made in that call.
 */
package com.pelvavex.settings

import android.content.ContentValues
import android.content.Context
import com.pelvavex.R
import kotlin.jvm.JvmStatic
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * Passes a null cursor factory, so the library's default cursor type is used for queries such as
 * the one in saveSetting.
 */
class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "tvplus.db"
        /**
         * On first open the stored version is compared with this value: a new database goes to
         * onCreate, and an older one goes to onUpgrade with its old number. A new step must be
         * added to onUpgrade and also mirrored in onCreate, because fresh installs never run
         * onUpgrade.
         */
        private const val DATABASE_VERSION = 6


        /**
         * These names are interpolated into the SQL in onCreate, onUpgrade and the write methods.
         * Renaming one changes the SQL for new databases only, not columns already stored on
         * devices.
         */
        const val TABLE_CHANNELS = "channels"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_URL = "url"
        const val COLUMN_LOGO = "logo"
        const val COLUMN_CATEGORY = "category"
        const val COLUMN_TYPE = "type"
        const val COLUMN_PLAYLIST_ID = "playlist_id"
        const val COLUMN_SORT_ORDER = "sort_order"
        const val COLUMN_IS_HIDDEN = "is_hidden"
        const val COLUMN_CUSTOM_NAME = "custom_name"

        /**
         * History rows are scoped to a playlist by playlist_id. The type column holds the same
         * category strings the clear*History methods filter on.
         */
        const val TABLE_HISTORY = "history"
        const val COLUMN_HISTORY_ID = "id"
        const val COLUMN_HISTORY_NAME = "name"
        const val COLUMN_HISTORY_URL = "url"
        const val COLUMN_HISTORY_TYPE = "type"
        const val COLUMN_HISTORY_PLAYLIST_ID = "playlist_id"

        const val TABLE_FAVORITES = "favorites"
        const val COLUMN_FAV_ID = "id"
        const val COLUMN_FAV_NAME = "name"
        const val COLUMN_FAV_URL = "url"
        const val COLUMN_FAV_TYPE = "type"
        const val COLUMN_FAV_PLAYLIST_ID = "playlist_id"

        /**
         * Holds one key/value pair per row, scoped to a playlist. saveSetting updates an existing
         * row for the same key and playlist instead of adding another.
         */
        const val TABLE_SETTINGS = "user_settings"
        const val COLUMN_SETTING_ID = "id"
        const val COLUMN_SETTING_KEY = "setting_key"
        const val COLUMN_SETTING_VALUE = "setting_value"
        const val COLUMN_SETTING_PLAYLIST_ID = "playlist_id"

        // Database passphrase supplied by the native library
        @JvmStatic
        private external fun getDatabasePassword(): String

        /**
         * The lambda only runs on first read, which happens inside a database method after the
         * companion init below has loaded the native library. The value is then cached for the
         * life of the process.
         */
        val DB_PASSWORD: String by lazy {
            getDatabasePassword()
        }

        init {
            // Runs when the companion is first initialized, so the external getDatabasePassword is
            // bound before DB_PASSWORD can be evaluated.
            System.loadLibrary("blackcore")
        }
    }

    init {
        // SQLCipher's native libraries must be loaded before any getWritableDatabase call opens
        // the encrypted file, so this runs on every construction of the helper.
        SQLiteDatabase.loadLibs(context)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Write-ahead logging lets readers keep reading while a write transaction is open. This
        // pairs with the beginTransactionNonExclusive calls in the bulk methods.
        db.enableWriteAheadLogging()
    }

    /**
     * Builds the complete version 6 schema directly. The result must match what running every
     * onUpgrade step produces on an older database, or the two install paths diverge.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_CHANNELS (" +
                    "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$COLUMN_NAME TEXT," +
                    "$COLUMN_URL TEXT," +
                    "$COLUMN_LOGO TEXT," +
                    "$COLUMN_CATEGORY TEXT," +
                    "$COLUMN_TYPE TEXT," +
                    "$COLUMN_PLAYLIST_ID TEXT," +
                    "$COLUMN_IS_HIDDEN INTEGER DEFAULT 0," +
                    "$COLUMN_CUSTOM_NAME TEXT," +
                    "$COLUMN_SORT_ORDER INTEGER DEFAULT 0" +
                    ")"
        )

        db.execSQL("CREATE INDEX idx_channel_type ON $TABLE_CHANNELS($COLUMN_TYPE)")
        db.execSQL("CREATE INDEX idx_channel_category ON $TABLE_CHANNELS($COLUMN_CATEGORY)")
        db.execSQL("CREATE INDEX idx_channel_name ON $TABLE_CHANNELS($COLUMN_NAME)")
        db.execSQL("CREATE INDEX idx_channel_playlist ON $TABLE_CHANNELS($COLUMN_PLAYLIST_ID)")
        // The composite index covers filtering on is_hidden together with ordering by sort_order
        // in one lookup.
        db.execSQL("CREATE INDEX idx_channel_visibility_order ON $TABLE_CHANNELS($COLUMN_IS_HIDDEN, $COLUMN_SORT_ORDER)")

        db.execSQL(
            "CREATE TABLE $TABLE_HISTORY (" +
                    "$COLUMN_HISTORY_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$COLUMN_HISTORY_NAME TEXT," +
                    "$COLUMN_HISTORY_URL TEXT," +
                    "$COLUMN_HISTORY_TYPE TEXT," +
                    "$COLUMN_HISTORY_PLAYLIST_ID TEXT" +
                    ")"
        )

        db.execSQL(
            "CREATE TABLE $TABLE_FAVORITES (" +
                    "$COLUMN_FAV_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$COLUMN_FAV_NAME TEXT," +
                    "$COLUMN_FAV_URL TEXT," +
                    "$COLUMN_FAV_TYPE TEXT," +
                    "$COLUMN_FAV_PLAYLIST_ID TEXT" +
                    ")"
        )

        db.execSQL(
            "CREATE TABLE $TABLE_SETTINGS (" +
                    "$COLUMN_SETTING_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$COLUMN_SETTING_KEY TEXT," +
                    "$COLUMN_SETTING_VALUE TEXT," +
                    "$COLUMN_SETTING_PLAYLIST_ID TEXT" +
                    ")"
        )

        // These composite indexes match the url-plus-playlist predicate in removeFavorite and the
        // key-plus-playlist query in saveSetting.
        db.execSQL("CREATE INDEX idx_history_url_playlist ON $TABLE_HISTORY($COLUMN_HISTORY_URL, $COLUMN_HISTORY_PLAYLIST_ID)")
        db.execSQL("CREATE INDEX idx_fav_url_playlist ON $TABLE_FAVORITES($COLUMN_FAV_URL, $COLUMN_FAV_PLAYLIST_ID)")
        db.execSQL("CREATE INDEX idx_settings_key_playlist ON $TABLE_SETTINGS($COLUMN_SETTING_KEY, $COLUMN_SETTING_PLAYLIST_ID)")
    }

    /**
     * The steps are independent ifs, not else-ifs, so they apply cumulatively. For example,
     * upgrading from version 2 runs the <3, <4, <5 and <6 blocks in that order, and a later block
     * can rely on tables an earlier one created.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Drops a table and its indexes that no current code creates or reads.
            db.execSQL("DROP TABLE IF EXISTS epg_programs")
            db.execSQL("DROP INDEX IF EXISTS idx_epg_stream_id")
            db.execSQL("DROP INDEX IF EXISTS idx_epg_start_time")
        }
        if (oldVersion < 3) {
            // Creates history without a playlist_id column. The <4 block below adds it, so these
            // blocks must stay in this order.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_HISTORY (" +
                        "$COLUMN_HISTORY_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COLUMN_HISTORY_NAME TEXT," +
                        "$COLUMN_HISTORY_URL TEXT," +
                        "$COLUMN_HISTORY_TYPE TEXT" +
                        ")"
            )
        }
        if (oldVersion < 4) {
            // Existing rows receive an empty-string playlist id through the column default.
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COLUMN_PLAYLIST_ID TEXT DEFAULT ''")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channel_playlist ON $TABLE_CHANNELS($COLUMN_PLAYLIST_ID)")
            db.execSQL("ALTER TABLE $TABLE_HISTORY ADD COLUMN $COLUMN_HISTORY_PLAYLIST_ID TEXT DEFAULT ''")
        }
        if (oldVersion < 5) {
            // IF NOT EXISTS keeps this step harmless if the table is already present.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_FAVORITES (" +
                        "$COLUMN_FAV_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COLUMN_FAV_NAME TEXT," +
                        "$COLUMN_FAV_URL TEXT," +
                        "$COLUMN_FAV_TYPE TEXT," +
                        "$COLUMN_FAV_PLAYLIST_ID TEXT" +
                        ")"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_SETTINGS (" +
                        "$COLUMN_SETTING_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COLUMN_SETTING_KEY TEXT," +
                        "$COLUMN_SETTING_VALUE TEXT," +
                        "$COLUMN_SETTING_PLAYLIST_ID TEXT" +
                        ")"
            )

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_history_url_playlist ON $TABLE_HISTORY($COLUMN_HISTORY_URL, $COLUMN_HISTORY_PLAYLIST_ID)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fav_url_playlist ON $TABLE_FAVORITES($COLUMN_FAV_URL, $COLUMN_FAV_PLAYLIST_ID)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_settings_key_playlist ON $TABLE_SETTINGS($COLUMN_SETTING_KEY, $COLUMN_SETTING_PLAYLIST_ID)")
        }

        if (oldVersion < 6) {
            // Existing channels end up with is_hidden 0, sort_order 0 and a NULL custom name.
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COLUMN_IS_HIDDEN INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COLUMN_CUSTOM_NAME TEXT")
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COLUMN_SORT_ORDER INTEGER DEFAULT 0")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channel_visibility_order ON $TABLE_CHANNELS($COLUMN_IS_HIDDEN, $COLUMN_SORT_ORDER)")
        }
    }

    /**
     * Deletes every channel row, whatever its playlist, then inserts the given list tagged with
     * playlistId, all in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back, leaving the previous channels in place. is_hidden,
     * sort_order and custom_name take their column defaults. An empty list leaves the table empty.
     */
    fun replaceDataBulk(playlistId: String, channels: List<ChannelEntity>) {
        getWritableDatabase(DB_PASSWORD).use { db ->
            db.beginTransactionNonExclusive()
            try {
                db.execSQL("DELETE FROM $TABLE_CHANNELS")

                val sql =
                    "INSERT INTO $TABLE_CHANNELS ($COLUMN_NAME, $COLUMN_URL, $COLUMN_LOGO, $COLUMN_CATEGORY, " +
                            "$COLUMN_TYPE, $COLUMN_PLAYLIST_ID) VALUES (?, ?, ?, ?, ?, ?)"

                // Compiled once and reused for every row, so the SQL is parsed a single time
                // rather than once per channel.
                val statement = db.compileStatement(sql)

                for (channel in channels) {
                    statement.bindString(1, channel.name)
                    statement.bindString(2, channel.url)
                    statement.bindString(3, channel.logo)
                    statement.bindString(4, channel.category)
                    statement.bindString(5, channel.type)
                    statement.bindString(6, playlistId)

                    statement.executeInsert()

                    // Resets all six parameters before the next row binds its own values.
                    statement.clearBindings()
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }


    /**
     * Returns the new row id from insert, which is -1 if the insert fails. Without a playlistId
     * argument, the row is stored with an empty playlist id.
     */
    fun insertChannel(
        name: String,
        url: String,
        logo: String,
        category: String,
        type: String,
        playlistId: String = ""
    ): Long {
        return getWritableDatabase(DB_PASSWORD).use { db ->
            val values = ContentValues().apply {
                put(COLUMN_NAME, name)
                put(COLUMN_URL, url)
                put(COLUMN_LOGO, logo)
                put(COLUMN_CATEGORY, category)
                put(COLUMN_TYPE, type)
                put(COLUMN_PLAYLIST_ID, playlistId)
            }
            db.insert(TABLE_CHANNELS, null, values)
        }
    }

    /**
     * Replaces only the channels of playlistId with three sample rows: one live, one movie and one
     * series. The delete and inserts share one transaction, so either all three rows appear or the
     * playlist's earlier channels remain.
     */
    fun insertDemoData(playlistId: String, context: Context) {
        getWritableDatabase(DB_PASSWORD).use { db ->
            db.beginTransactionNonExclusive()
            try {
                db.execSQL("DELETE FROM $TABLE_CHANNELS WHERE $COLUMN_PLAYLIST_ID = ?", arrayOf(playlistId))

                val sql = "INSERT INTO $TABLE_CHANNELS ($COLUMN_NAME, $COLUMN_URL, $COLUMN_LOGO, $COLUMN_CATEGORY, $COLUMN_TYPE, $COLUMN_PLAYLIST_ID) VALUES (?, ?, ?, ?, ?, ?)"
                val statement = db.compileStatement(sql)

                val packageName = context.packageName
                // Builds android.resource URIs from the running package name, so the logos point
                // at this app's drawable resources.
                val logoLive = "android.resource://$packageName/drawable/demo_live"
                val logoMovie = "android.resource://$packageName/drawable/demo_movie"
                val logoSeries = "android.resource://$packageName/drawable/demo_series"

                statement.bindString(1, context.getString(R.string.demo_channel_1))
                statement.bindString(2, "http://demo.url/live")
                statement.bindString(3, logoLive)
                statement.bindString(4, context.getString(R.string.demo_live_category_1))
                // The type values live_category, movie_category and series_category are the same
                // strings clearLiveHistory, clearVodHistory and clearSeriesHistory match against.
                statement.bindString(5, "live_category")
                statement.bindString(6, playlistId)
                statement.executeInsert()
                statement.clearBindings()

                statement.bindString(1, context.getString(R.string.demo_movie_1))
                statement.bindString(2, "http://demo.url/movie")
                statement.bindString(3, logoMovie)
                statement.bindString(4, context.getString(R.string.demo_movie_category_1))
                statement.bindString(5, "movie_category")
                statement.bindString(6, playlistId)
                statement.executeInsert()
                statement.clearBindings()

                statement.bindString(1, context.getString(R.string.demo_series_1))
                statement.bindString(2, "http://demo.url/series")
                statement.bindString(3, logoSeries)
                statement.bindString(4, context.getString(R.string.demo_series_category_1))
                statement.bindString(5, "series_category")
                statement.bindString(6, playlistId)
                statement.executeInsert()
                statement.clearBindings()

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * An empty playlistId (the default) deletes every row of all four tables. Otherwise only rows
     * whose playlist_id equals it are removed. Both branches run in one transaction, so the tables
     * are cleared together or not at all.
     */
    fun clearAllData(playlistId: String = "") {
        getWritableDatabase(DB_PASSWORD).use { db ->
            db.beginTransactionNonExclusive()
            try {
                if (playlistId.isEmpty()) {
                    db.execSQL("DELETE FROM $TABLE_CHANNELS")
                    db.delete(TABLE_FAVORITES, null, null)
                    db.delete(TABLE_SETTINGS, null, null)
                    db.delete(TABLE_HISTORY, null, null)
                } else {
                    db.execSQL("DELETE FROM $TABLE_CHANNELS WHERE $COLUMN_PLAYLIST_ID = ?", arrayOf(playlistId))
                    db.delete(TABLE_FAVORITES, "$COLUMN_FAV_PLAYLIST_ID = ?", arrayOf(playlistId))
                    db.delete(TABLE_SETTINGS, "$COLUMN_SETTING_PLAYLIST_ID = ?", arrayOf(playlistId))
                    db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_PLAYLIST_ID = ?", arrayOf(playlistId))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Adds a row without checking for an existing favorite with the same url and playlist. It
     * returns the row id, or -1 on failure.
     */
    fun insertFavorite(name: String, url: String, type: String, playlistId: String): Long {
        return getWritableDatabase(DB_PASSWORD).use { db ->
            val values = ContentValues().apply {
                put(COLUMN_FAV_NAME, name)
                put(COLUMN_FAV_URL, url)
                put(COLUMN_FAV_TYPE, type)
                put(COLUMN_FAV_PLAYLIST_ID, playlistId)
            }
            db.insert(TABLE_FAVORITES, null, values)
        }
    }

    /**
     * Deletes every favorite whose url and playlist_id both match, including any duplicates.
     */
    fun removeFavorite(url: String, playlistId: String) {
        getWritableDatabase(DB_PASSWORD).use { db ->
            db.delete(TABLE_FAVORITES, "$COLUMN_FAV_URL = ? AND $COLUMN_FAV_PLAYLIST_ID = ?", arrayOf(url, playlistId))
        }
    }

    /**
     * Behaves as an upsert keyed by (key, playlistId). For example, saving theme=dark and then
     * theme=light for playlist "p1" leaves one row with value light, because the query finds the
     * first row and update rewrites it.
     */
    fun saveSetting(key: String, value: String, playlistId: String) {
        getWritableDatabase(DB_PASSWORD).use { db ->
            val values = ContentValues().apply {
                put(COLUMN_SETTING_KEY, key)
                put(COLUMN_SETTING_VALUE, value)
                put(COLUMN_SETTING_PLAYLIST_ID, playlistId)
            }
            val cursor = db.query(TABLE_SETTINGS, arrayOf(COLUMN_SETTING_ID), "$COLUMN_SETTING_KEY = ? AND $COLUMN_SETTING_PLAYLIST_ID = ?", arrayOf(key, playlistId), null, null, null)
            if (cursor.moveToFirst()) {
                db.update(TABLE_SETTINGS, values, "$COLUMN_SETTING_KEY = ? AND $COLUMN_SETTING_PLAYLIST_ID = ?", arrayOf(key, playlistId))
            } else {
                db.insert(TABLE_SETTINGS, null, values)
            }
            // The cursor is only needed to test for an existing row, and it is closed after the
            // write, before use closes the database.
            cursor.close()
        }
    }

    /**
     * Removes movie_category history entries. An empty playlistId removes them across all
     * playlists, and otherwise only that playlist's entries go.
     */
    fun clearVodHistory(playlistId: String = "") {
        getWritableDatabase(DB_PASSWORD).use { db ->
            if (playlistId.isEmpty()) {
                db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_TYPE = ?", arrayOf("movie_category"))
            } else {
                db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_TYPE = ? AND $COLUMN_HISTORY_PLAYLIST_ID = ?", arrayOf("movie_category", playlistId))
            }
        }
    }

    /**
     * Same pattern as clearVodHistory, matching series_category entries.
     */
    fun clearSeriesHistory(playlistId: String = "") {
        getWritableDatabase(DB_PASSWORD).use { db ->
            if (playlistId.isEmpty()) {
                db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_TYPE = ?", arrayOf("series_category"))
            } else {
                db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_TYPE = ? AND $COLUMN_HISTORY_PLAYLIST_ID = ?", arrayOf("series_category", playlistId))
            }
        }
    }

    /**
     * Same pattern as clearVodHistory, matching live_category entries.
     */
    fun clearLiveHistory(playlistId: String = "") {
        getWritableDatabase(DB_PASSWORD).use { db ->
            if (playlistId.isEmpty()) {
                db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_TYPE = ?", arrayOf("live_category"))
            } else {
                db.delete(TABLE_HISTORY, "$COLUMN_HISTORY_TYPE = ? AND $COLUMN_HISTORY_PLAYLIST_ID = ?", arrayOf("live_category", playlistId))
            }
        }
    }

}
