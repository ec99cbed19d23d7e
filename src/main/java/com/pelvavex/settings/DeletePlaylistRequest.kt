/*
 * Asks the API to delete one playlist by its id, identifying the device by MAC address and key.
 */
package com.pelvavex.settings

suspend fun deletePlaylistRequest(
    api: PlaylistsApi,
    secureMacAddress: String,
    secureDeviceKey: String,
    playlist: PlaylistItem
): DeleteResponse {
    return api.deletePlaylist(
        macAddress = secureMacAddress,
        deviceKey = secureDeviceKey,
        playlistId = playlist.id
    )
}
