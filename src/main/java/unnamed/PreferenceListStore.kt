package unnamed

import android.content.SharedPreferences
import com.google.gson.Gson

/** Saves a list as JSON under a key of the editor's preferences. */
object PreferenceListStore {
    fun putList(list: List<*>, editor: SharedPreferences.Editor, key: String) {
        editor.putString(key, Gson().toJson(list)).apply()
    }
}
