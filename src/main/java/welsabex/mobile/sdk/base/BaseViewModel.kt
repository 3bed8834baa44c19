/*
 * Runs the SDK's HTTP calls on a shared background pool and reports back through LiveData. apiCall
 * sends a JSON POST whose body merges the caller's fields with the session credentials, while
 * apiCallGet sends a GET. Both go through request, which adds the signed-in user's headers and
 * parses the reply into IPaySDKBaseModel. The parsed reply goes to the callback, and any failure
 * message is posted to error.
 */
package welsabex.mobile.sdk.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payment.paysstiq.app.AppPref
import welsabex.mobile.sdk.data.IPaySDKBaseModel
import welsabex.mobile.sdk.util.extensions.gSon
import welsabex.mobile.sdk.util.extensions.toJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

const val SDK_BASE_URL = "https://login.portal.example/"

// Credentials (set by WelsaBexMainActivity from its extras) go into every POST body, the user's headers into every request.
object SdkSession {
    val credentials = mutableMapOf<String, String>()
    val headers get() = mapOf("user_id" to AppPref.getUserId(), "apptoken" to AppPref.getToken())
}

open class BaseViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<String>()

    fun onError(msg: String) = error.postValue(msg)

    /**
     * When a key appears in both maps the credentials win, because the right-hand map of +
     * overrides the left.
     */
    fun apiCall(url: String, map: Map<String, String>, showLoading: Boolean, cb: (IPaySDKBaseModel?) -> Unit) =
        request(url, toJson(map + SdkSession.credentials), emptyMap(), showLoading, cb)

    fun apiCallGet(url: String, cb: (IPaySDKBaseModel?) -> Unit) = request(url, null, emptyMap(), true, cb)

    // map: extra request headers
    fun apiCallGet(url: String, map: Map<String, String>, showLoading: Boolean, cb: (IPaySDKBaseModel?) -> Unit) =
        request(url, null, map, showLoading, cb)

    private fun request(url: String, body: String?, headers: Map<String, String>, showLoading: Boolean,
                        cb: (IPaySDKBaseModel?) -> Unit) {
        if (showLoading) loading.postValue(true)
        // The work runs off the caller's thread, so cb is called on a pool thread and must use
        // postValue. An exception thrown inside cb is also caught and ends up in error.
        executor.execute {
            try {
                val conn = URL(SDK_BASE_URL + url).openConnection() as HttpURLConnection
                conn.setRequestProperty("User-Agent", "Android")
                (SdkSession.headers + headers).forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                // A non-success HTTP status makes inputStream throw, so that message also ends up
                // in error.
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                cb(gSon.fromJson(text, IPaySDKBaseModel::class.java) ?: throw IOException("Empty answer"))
            } catch (e: Exception) {
                onError(e.message ?: "Network error")
            } finally {
                // This runs on success and failure alike, so a loading indicator that was switched
                // on is always switched off.
                if (showLoading) loading.postValue(false)
            }
        }
    }

    companion object {
        /**
         * Daemon threads do not keep the process alive, and the cached pool reuses idle threads.
         */
        private val executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }
}
