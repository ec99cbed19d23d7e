package unnamed

import android.widget.EditText

/** A helper of the group screens: the trimmed text of a field. */
object CommonUtils {
    fun textOf(input: EditText): String = input.text.toString().trim()
}
