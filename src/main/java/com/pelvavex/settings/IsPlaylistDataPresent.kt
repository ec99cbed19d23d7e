package com.pelvavex.settings

/**
 * True when the database holds rows of this playlist, so it need not be imported again.
 */
fun PlaylistsActivity.isPlaylistDataPresent(playlistUniqueId: String): Boolean =
    DatabaseHelper(this).getReadableDatabase(DatabaseHelper.DB_PASSWORD).use { db ->
        db.rawQuery("SELECT COUNT(*) FROM channels WHERE playlist_id = ?", arrayOf(playlistUniqueId)).use { cursor ->
            cursor.moveToFirst() && cursor.getInt(0) > 0
        }
    }
