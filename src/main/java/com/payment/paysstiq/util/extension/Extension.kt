/*
 * Small helpers shared by the screens: null-aware JSON reads, Gson conversion, view visibility,
 * click throttling, image loading, activity launching and binding inflation.
 */
package com.payment.paysstiq.util.extension

import android.content.Intent
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.gson.Gson
import org.json.JSONObject

fun JSONObject.getMessage(): String = getStringVal("message")

/**
 * isNull is true both for a missing key and for JSON null, so {"a":null} gives "" rather than the
 * text null; numbers come back as text.
 */
fun JSONObject.getStringVal(key: String): String = if (isNull(key)) "" else optString(key)

fun JSONObject.getStringValNA(key: String): String = getStringVal(key).ifBlank { "NA" }

/**
 * The reified T lets callers write json.toObject<Foo>() without passing a class.
 */
inline fun <reified T> String.toObject(): T = Gson().fromJson(this, T::class.java)

fun Any?.toJson(): String = Gson().toJson(this)

fun String?.isBlank(): Boolean = this == null || all { it.isWhitespace() }

fun String?.equalIgnore(other: String?): Boolean = equals(other, ignoreCase = true)

fun EditText.getString(): String = text.toString().trim()

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.shouldVisible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

fun View.shouldNotHide(show: Boolean) {
    // INVISIBLE keeps the view's space, so rows do not shift when a marker hides.
    visibility = if (show) View.VISIBLE else View.INVISIBLE
}

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // Each listener keeps its own last accepted time: clicks at 5000 and 6000 ms pass, while one
    // at 5600 ms is dropped.
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= 1000) {
            lastClick = now
            onSafeClick(it)
        }
    }
}

fun TextView.textColor(colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))

fun ImageView.loadNetworkImage(url: String?) {
    Glide.with(this).load(url).into(this)
}

fun ImageView.setImgDrawable(res: Int) = setImageResource(res)

fun Fragment.openActivity(cls: Class<*>) = startActivity(Intent(requireContext(), cls))

fun Fragment.openActivity(cls: Class<*>, type: String) = startActivity(Intent(requireContext(), cls).putExtra("type", type))

/**
 * attachToRoot is false because RecyclerView adds the item view itself; the parent only supplies
 * layout params.
 */
fun <T> ViewGroup.viewBinding(inflate: (LayoutInflater, ViewGroup, Boolean) -> T): T =
    inflate(LayoutInflater.from(context), this, false)

inline fun tryCatchBlock(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
