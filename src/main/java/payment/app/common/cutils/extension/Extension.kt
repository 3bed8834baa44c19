/*
 * Returns the String unchanged, or an empty one when it is null.
 */
package payment.app.common.cutils.extension

fun String?.getValue(): String = this ?: ""
