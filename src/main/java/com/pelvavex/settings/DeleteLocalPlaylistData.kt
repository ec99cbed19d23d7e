/*
 * Clears every stored item for one playlist id through a new DatabaseHelper.
 */
package com.pelvavex.settings

suspend fun PlaylistsActivity.deleteLocalPlaylistData(playlistUniqueId: String) {
    val dbHelper = DatabaseHelper(this)
    dbHelper.clearAllData(playlistUniqueId)
}
