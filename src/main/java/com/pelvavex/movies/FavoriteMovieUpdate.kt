/*
 * Toggles one movie in the current playlist's favorites and brings the screen in line with the
 * change. It reads the favorites, adds or removes the movie by stream_id, saves the list as JSON
 * in per-playlist SharedPreferences and stores the new favorites count. It then switches to the
 * main thread and continues only if the activity is still alive. There it flips the caller's flag,
 * recolors the button, shows a toast and reshapes the displayed list for the favorites view, a
 * search or a normal category. Last, it refreshes the favorites count in the category list and
 * re-enables the button.
 */
package com.pelvavex.movies

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.edit
import com.google.gson.Gson
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Alterna la película en favoritos, guarda la lista y actualiza la vista en el hilo principal.
 */
suspend fun MoviesActivity.updateFavoriteMovie(
    movie: VodStreamModel, 
    isCurrentlyFav: Ref.BooleanRef, 
    btnFav: ImageView
) {
    val currentFavs = getFavorites()
    // Membership is matched by stream_id, not by object equality, so a copy with a different name
    // or num still counts.
    val isFav = currentFavs.any { it.stream_id == movie.stream_id }
    if (isFav) {
        // Quitar de favoritos
        currentFavs.removeAll { it.stream_id == movie.stream_id }
    } else {
        // Añadir a favoritos
        currentFavs.add(movie)
    }
    
    // Guardado en SP
    val sharedPrefsKey = "TVPLUSPRO_FAV_MOVIES_$playlistUniqueId"
    // The key includes playlistUniqueId, so each playlist keeps its own favorites.
    val prefs = getSharedPreferences(sharedPrefsKey, Context.MODE_PRIVATE)
    val favJson = Gson().toJson(currentFavs)
    prefs.edit { putString("FAV_MOVIES", favJson) }
    
    // Actualizo el contador en caché de las categorías.
    categoryMovieCountsCache["FAV_MOVIES_ID"] = currentFavs.size
    saveCachedCategoryCounts()

    withContext(Dispatchers.Main) {
        if (!isDestroyed && !isFinishing) {
            // isFav is the state before the toggle, so !isFav is the new state.
            isCurrentlyFav.element = !isFav
            btnFav.setColorFilter(if (!isFav) Color.parseColor("#FFD700") else Color.WHITE)
            val msg = if (isFav) R.string.toast_removed_favorite else R.string.toast_added_favorite
            Toast.makeText(this@updateFavoriteMovie, getString(msg), Toast.LENGTH_SHORT).show()
            
            if (isViewingFavorites || currentCategoryId == "FAV_MOVIES_ID") {
                // Vista de favoritos: quitar la película de la lista
                val displayedIdx = currentDisplayedMovies.indexOfFirst { it.stream_id == movie.stream_id }
                // Any displayed match is dropped from both the displayed list and the category
                // cache.
                if (displayedIdx != -1) {
                    currentDisplayedMovies.removeAt(displayedIdx)
                    currentCategoryMoviesCache.removeAll { it.stream_id == movie.stream_id }
                    
                    // Actualizar índices en ram
                    for (i in currentDisplayedMovies.indices) {
                        // Renumbers num from 1 in display order: removing the second of three
                        // movies makes the third num 2.
                        currentDisplayedMovies[i] = currentDisplayedMovies[i].copy(num = i + 1)
                    }
                    updateMovieGrid(currentDisplayedMovies)
                }
            } else if (etSearch.text.isNotEmpty()) {
                // A search result only shows its new star; the open category's list and order stay.
                updateMovieGrid(currentDisplayedMovies)
            } else {
                // RENOVAR (Actualiza estrellita en otras vistas)
                val displayedIdx = currentDisplayedMovies.indexOfFirst { it.stream_id == movie.stream_id }
                if (displayedIdx != -1) {
                    val oldItem = currentDisplayedMovies[displayedIdx]
                    // Strips any star prefix first, so toggling never stacks stars: "⭐ Alien"
                    // becomes "Alien" and only gets "⭐ " back when just added.
                    val oldName = oldItem.name?.replace("⭐ ", "")?.trim() ?: ""
                    val newItem = oldItem.copy(
                        name = if (!isFav) "⭐ $oldName" else oldName
                    )
                    
                    currentDisplayedMovies.removeAt(displayedIdx)
                    currentCategoryMoviesCache.removeAll { it.stream_id == movie.stream_id }

                    var insertIndex = displayedIdx
                    // A new favorite goes right after the leading run of favorites. With favorites
                    // at 0 and 1 and a non-favorite at 2, pos stops at 2. A removed favorite keeps
                    // its old index.
                    if (!isFav) { // Recién agregada a favoritos: colocarla tras las favoritas del principio.
                        val favIds = currentFavs.map { it.stream_id }.toSet()
                        var pos = 0
                        while (pos < currentDisplayedMovies.size && favIds.contains(currentDisplayedMovies[pos].stream_id)) {
                            pos++
                        }
                        insertIndex = pos
                    }
                    
                    currentDisplayedMovies.add(insertIndex, newItem)
                    // Uses the same index for the category cache as for the displayed list.
                    currentCategoryMoviesCache.add(insertIndex, newItem)

                    for (i in currentDisplayedMovies.indices) {
                        currentDisplayedMovies[i] = currentDisplayedMovies[i].copy(num = i + 1)
                    }
                    updateMovieGrid(currentDisplayedMovies)
                    
                    // Persists the new order: groups whose id starts with "CUSTOM_" are saved as
                    // custom group contents, and other categories as a custom order.
                    if (currentCategoryId.startsWith("CUSTOM_")) {
                        saveCustomGroupMovies(currentCategoryId, currentDisplayedMovies)
                    } else {
                        saveMovieCustomOrder(currentCategoryId, currentDisplayedMovies)
                    }
                }
            }
            
            // Update directamente el número del contador de las favoritas en la lista izquierda (si el adaptador ya existe)
            val adapter = try {
                // categoryAdapter is read inside try because an uninitialized property throws
                // here, and in that case the count update is skipped.
                categoryAdapter
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (adapter != null) {
                val favCatIdx = categoriesList.indexOfFirst { it.category_id == "FAV_MOVIES_ID" }
                if (favCatIdx != -1) {
                    categoriesList[favCatIdx] = categoriesList[favCatIdx].copy(
                        movieCount = currentFavs.size
                    )
                    // Passes a copy of categoriesList to the adapter.
                    categoryAdapter.updateData(categoriesList.toList())
                }
            }
            // Re-enables the favorite button once the UI shows the new state.
            btnFav.isEnabled = true
        }
    }
}
