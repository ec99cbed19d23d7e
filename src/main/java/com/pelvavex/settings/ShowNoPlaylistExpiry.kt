package com.pelvavex.settings

import android.graphics.Color
import android.widget.TextView
import com.pelvavex.R

/**
 * Bitiş metin alanına [R.string.main_no_playlist] yazar ve metni kırmızıya boyar.
 */
internal suspend fun MainActivity.showNoPlaylistExpiry(tvExpire: TextView?) {
    // With a null TextView both calls do nothing and no error occurs.
    tvExpire?.text = getString(R.string.main_no_playlist)
    tvExpire?.setTextColor(Color.parseColor("#FF0000"))
}
