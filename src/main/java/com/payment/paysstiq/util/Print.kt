/*
 * Writes debug lines to Logcat, always under the same tag.
 */
package com.payment.paysstiq.util

import android.util.Log

object Print {
    fun P(msg: String) {
        Log.d("Paysstiq", msg)
    }
}
