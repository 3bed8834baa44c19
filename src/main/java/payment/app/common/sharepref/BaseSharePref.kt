/*
 * Writes single values into the private "base_pref" preferences file and applies each edit
 * asynchronously.
 */
package payment.app.common.sharepref

import android.content.Context
import android.content.SharedPreferences

object BaseSharePref {
    private fun pref(context: Context): SharedPreferences =
        context.getSharedPreferences("base_pref", Context.MODE_PRIVATE)

    fun setValue(context: Context, key: String, value: Any?) {
        val editor = pref(context).edit()
        // Booleans keep their type, and anything else is stored as its toString(); a null value
        // stores null for the key.
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value?.toString())
        editor.apply()
    }
}
