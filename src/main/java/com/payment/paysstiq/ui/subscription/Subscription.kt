/*
 * Returns true only for a stored user type of retailer, in any case, whose subscription flag is
 * false or unset.
 */
package com.payment.paysstiq.ui.subscription

import android.content.Context
import com.payment.paysstiq.app.AppPref

@Suppress("UNUSED_PARAMETER")
fun isRetailerExpired(context: Context): Boolean =
    AppPref.getValue(AppPref.USER_TYPE).equals("retailer", ignoreCase = true) &&
        !AppPref.getValueBool(AppPref.SUBSCRIPTION, false)
