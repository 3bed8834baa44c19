/*
 * Shares one Gson instance for SDK JSON, with a toJson wrapper and a helper that opens a URL in a
 * Custom Tab from an Activity.
 */
package welsabex.mobile.sdk.util.extensions

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

// Whole numbers in untyped data stay whole (500, not 500.0).
val gSon: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

fun toJson(any: Any?): String = gSon.toJson(any)

fun aepsSdkCustomTab(url: String, activity: Activity) =
    CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
