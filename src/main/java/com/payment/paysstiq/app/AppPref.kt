/*
 * Reads and writes string and boolean settings in one private SharedPreferences file, reached
 * through the AppController instance, so it works only after the Application has been created.
 */
package com.payment.paysstiq.app

import android.content.Context
import android.content.SharedPreferences

object AppPref {
    const val PREF_TOKEN = "token"
    const val PREF_ID = "user_id"
    const val SUBSCRIPTION = "subscription"
    const val USER_TYPE = "user_type"

    private val pref: SharedPreferences
        get() = AppController.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE)

    fun getValue(key: String): String = pref.getString(key, "") ?: ""

    /**
     * Writes are applied asynchronously; a null value removes the key, so getValue then returns an
     * empty string.
     */
    fun setValue(key: String, value: String?) = pref.edit().putString(key, value).apply()

    fun getValueBool(key: String, default: Boolean): Boolean = pref.getBoolean(key, default)

    fun setValueBool(key: String, value: Boolean?) = pref.edit().putBoolean(key, value ?: false).apply()

    fun getUserId(): String = getValue(PREF_ID)

    fun getToken(): String = getValue(PREF_TOKEN)
}
