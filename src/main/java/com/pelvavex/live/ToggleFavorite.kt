/*
 * Toggles a live channel's favorite status and makes the screen reflect the change at once. The
 * favorites list is read, changed by stream_id and written to shared preferences keyed by the
 * playlist id, and the favorites cache is refreshed before switching to the main thread. On the
 * main thread it updates the favorites count, shows a toast, and edits the shown channel list: in
 * the favorites tab the channel is dropped, and elsewhere it gets or loses a star prefix and is
 * moved. The channels are then renumbered, the order is saved, and the category adapter is
 * refreshed.
 */
package com.pelvavex.live

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.PreferenceListStore

// ─── FAVORİ EKLE/KALDIR ───

 suspend fun LiveActivity.toggleFavorite(channel: LiveChannel) {
            val favs = this@toggleFavorite.getFavorites()
            // Matching is by stream_id alone, so removal drops every stored entry with that id.
            val wasFavorite = favs.any { it.stream_id == channel.stream_id }
            if (wasFavorite) {
                favs.removeAll { it.stream_id == channel.stream_id }
            } else {
                favs.add(channel)
            }
            
            val editor = getSharedPreferences("TVPLUSPRO_FAV_CHANNELS_$playlistUniqueId", Context.MODE_PRIVATE).edit()
            PreferenceListStore.putList(favs, editor, "FAV_LIVE")
            // cachedFavoritesSet is read later for the count and for placement, so this runs
            // before the switch to the main thread.
            updateFavoritesCache()
            
            // All list and view changes happen here, on the main thread.
            withContext(Dispatchers.Main) {
                // Pencere kapanmışsa işlem yapma
                if (isDestroyed || isFinishing) return@withContext

                // Cache güncellemesini ana thread'de yap (Senkron)
                categoryChannelCountsCache["FAV_LIVE_ID"] = cachedFavoritesSet.size
                // I/O işini arka plana al
                lifecycleScope.launch(Dispatchers.IO) {
                    saveCachedCategoryCounts()
                }

                android.widget.Toast.makeText(this@toggleFavorite,
                    getString(if (wasFavorite) R.string.toast_removed_favorite else R.string.toast_added_favorite),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                
                // ─── ANINDA GÖRSEL TEPKİ ───
                val isInFavTab = (currentCategoryId == "FAV_LIVE_ID" || isViewingFavorites)
                // If the channel is not shown (-1), only the category count below changes.
                val idx = currentDisplayedChannels.indexOfFirst { it.stream_id == channel.stream_id }
                
                if (idx != -1) {
                    if (isInFavTab) {
                        // --- FAVORİLER TABINDA: KALDIRMA ---
                        currentDisplayedChannels.removeAt(idx)
                        currentCategoryChannelsCache.removeAll { it.stream_id == channel.stream_id }
                        
                        // Numaraları anında yeniden hesapla
                        for (i in currentDisplayedChannels.indices) {
                             // Numbers are 1-based positions, so the list shows no gap after the
                             // removal.
                             currentDisplayedChannels[i] = currentDisplayedChannels[i].copy(num = i + 1)
                        }
                        updateChannelGrid(currentDisplayedChannels)
                    } else {
                        // --- NORMAL TABLARDA: FAVORİ DURUMUNU GÜNCELLE ---
                        val oldChannel = currentDisplayedChannels[idx]
                        // The existing star is stripped first, so adding a favorite never gives a
                        // double prefix.
                        val cleanName = oldChannel.name.replace("⭐ ", "").trim()
                        val updatedChannel = oldChannel.copy(name = if (!wasFavorite) "⭐ $cleanName" else cleanName)
                        
                        // listeden geçici olarak kaldır
                        currentDisplayedChannels.removeAt(idx)
                        currentCategoryChannelsCache.removeAll { it.stream_id == channel.stream_id }
                        
                        // DOĞRU YERE (favPos) GERİ EKLE
                        if (!wasFavorite) {
                            // Eklendi -> Favoriler bölümünün altına in
                            var favPos = 0
                            // Skips the leading run of favorites. Example: [A★, B★, C] plus new
                            // favorite D stops at 2, giving [A★, B★, D★, C]. D was removed above,
                            // so it does not count itself.
                            while (favPos < currentDisplayedChannels.size) {
                                val searchChan = currentDisplayedChannels[favPos]
                                if (cachedFavoritesSet.contains(searchChan.stream_id)) {
                                    favPos++
                                } else {
                                    break
                                }
                            }
                            currentDisplayedChannels.add(favPos, updatedChannel)
                            // The same index is used in both lists, which relies on them holding
                            // the same order.
                            currentCategoryChannelsCache.add(favPos, updatedChannel)
                        } else {
                            // Kaldırıldı -> Eski pozisyona (idx) ekle
                            currentDisplayedChannels.add(idx, updatedChannel)
                            // A removed favorite goes back to the slot it left rather than after
                            // the favorites block.
                            currentCategoryChannelsCache.add(idx, updatedChannel)
                        }
                        
                        // Tüm listenin numaralarını güncelle
                        currentDisplayedChannels.forEachIndexed { i, item ->
                            currentDisplayedChannels[i] = item.copy(num = i + 1)
                        }
                        updateChannelGrid(currentDisplayedChannels)
                        
                        // Sıralamayı kaydet
                        if (currentCategoryId.startsWith("CUSTOM_")) {
                            // The saved order carries the fresh numbering.
                            saveCustomGroupChannels(currentCategoryId, currentDisplayedChannels)
                        } else {
                            // Normal kategori ise de kalıcı sıralamayı kaydet
                            saveChannelCustomOrder(currentCategoryId, currentDisplayedChannels)
                        }
                    }
                }
                
                // Kategori adaptörünü güncelle (Favoriler sayısı için)
                categoryAdapter?.let {
                    val favCatIdx = categoriesList.indexOfFirst { it.category_id == "FAV_LIVE_ID" }
                    if (favCatIdx != -1) {
                        // The count comes from cachedFavoritesSet, and a copy of the list is
                        // passed to the adapter.
                        categoriesList[favCatIdx] = categoriesList[favCatIdx].copy(channelCount = cachedFavoritesSet.size)
                        categoryAdapter?.updateData(categoriesList.toList())
                    }
                }
            }
        }
