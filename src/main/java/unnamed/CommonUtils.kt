package unnamed

import android.content.SharedPreferences
import android.widget.EditText
import com.google.gson.Gson

/** Small helpers of the group screens: a list saved as JSON, and the trimmed text of a field. */
object CommonUtils {
    fun putList(list: List<*>, editor: SharedPreferences.Editor, key: String) {
        editor.putString(key, Gson().toJson(list)).apply()
    }

    fun textOf(input: EditText): String = input.text.toString().trim()
}
