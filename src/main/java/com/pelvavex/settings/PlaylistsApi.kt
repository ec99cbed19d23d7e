/*
 * Declares Retrofit suspend calls to PHP endpoints that list, add, edit and delete a device's
 * playlists, plus one that fetches a banner. Each playlist call posts mac_address and device_key
 * as form fields to identify the device.
 */
package com.pelvavex.settings

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PlaylistsApi {
    @FormUrlEncoded
    @POST("get_playlists.php")
    suspend fun getPlaylistsFast(
        @Field("mac_address") macAddress: String,
        @Field("device_key") deviceKey: String
    ): PlaylistsResponse

    @POST("get_banner.php")
    suspend fun getBannerAd(): BannerResponse

    @FormUrlEncoded
    @POST("add_playlist.php")
    suspend fun addPlaylist(
        @Field("mac_address") macAddress: String,
        @Field("device_key") deviceKey: String,
        @Field("playlist_name") playlistName: String,
        @Field("playlist_url") playlistUrl: String
    ): AddResponse

    @FormUrlEncoded
    @POST("delete_playlist.php")
    suspend fun deletePlaylist(
        @Field("mac_address") macAddress: String,
        @Field("device_key") deviceKey: String,
        @Field("playlist_id") playlistId: String
    ): DeleteResponse

    /**
     * Sends the same fields as addPlaylist plus playlist_id to select the record, and reuses
     * AddResponse as its result.
     */
    @FormUrlEncoded
    @POST("edit_playlist.php")
    suspend fun editPlaylist(
        @Field("mac_address") macAddress: String,
        @Field("device_key") deviceKey: String,
        @Field("playlist_id") playlistId: String,
        @Field("playlist_name") playlistName: String,
        @Field("playlist_url") playlistUrl: String
    ): AddResponse
}
