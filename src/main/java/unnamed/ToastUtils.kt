package unnamed

import android.content.Context
import android.widget.Toast

/** A toast of a string resource; duration 0 is short, 1 long (Toast's own values). */
object ToastUtils {
    fun showToast(context: Context, resId: Int, owner: Context, duration: Int) {
        Toast.makeText(context, owner.getString(resId), duration).show()
    }
}
