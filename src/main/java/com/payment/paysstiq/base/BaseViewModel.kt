/*
 * Base view model that runs JSON requests through the shared Volley queue, signalling progress on
 * loading and failures on errorRes, and hands only responses whose status is SUCCESS to the
 * caller's callback. Every request carries the stored token and user id as headers.
 */
package com.payment.paysstiq.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.payment.paysstiq.BuildConfig
import com.payment.paysstiq.app.AppController
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.util.extension.getMessage
import org.json.JSONObject

open class BaseViewModel : ViewModel() {
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    val errorRes: MutableLiveData<String> = MutableLiveData()

    fun postCall(url: String, obj: JSONObject, callback: (JSONObject) -> Unit) =
        call(Request.Method.POST, url, obj, "POST") { res, _ -> callback(res) }

    fun getCall(url: String, callback: (JSONObject) -> Unit) =
        call(Request.Method.GET, url, null, "GET") { res, _ -> callback(res) }

    @Suppress("UNUSED_PARAMETER")
    fun getCallCustomTag(
        url: String, unusedA: Boolean, unusedB: Boolean, tag: String, callback: (JSONObject, String) -> Unit
    ) = call(Request.Method.GET, url, null, tag, callback)

    private fun call(method: Int, url: String, body: JSONObject?, tag: String, callback: (JSONObject, String) -> Unit) {
        loading.postValue(true)
        // Relative paths are joined to BASE_URL, so "getbalance" becomes BASE_URL + "getbalance",
        // while any url starting with http is used unchanged.
        val fullUrl = if (url.startsWith("http")) url else BuildConfig.BASE_URL + url
        val onResponse = Response.Listener<JSONObject> { res ->
            loading.postValue(false)
            try {
                // An exception thrown inside the callback is caught below and shown through
                // errorRes like a server failure.
                if (res.optString("status") == "SUCCESS") callback(res, tag) else errorRes.postValue(res.getMessage())
            } catch (e: Exception) {
                errorRes.postValue(e.message ?: e.toString())
            }
        }
        val onError = Response.ErrorListener {
            loading.postValue(false)
            errorRes.postValue(it.message ?: "Network error, please try again")
        }
        val request = object : JsonObjectRequest(method, fullUrl, body, onResponse, onError) {
            // Headers are read from AppPref each time Volley asks for them, so a token saved after
            // login applies to later requests.
            override fun getHeaders(): MutableMap<String, String> = hashMapOf(
                "User-Agent" to "Android", "apptoken" to AppPref.getToken(), "user_id" to AppPref.getUserId()
            )
        }
        AppController.getInstance().addToRequestQueue(request, tag)
    }
}
