/*
 * Reads a TextView's current text as a plain String.
 */
package payment.app.common.cutils

import android.widget.TextView

fun TextView.getValue(): String = text.toString()
