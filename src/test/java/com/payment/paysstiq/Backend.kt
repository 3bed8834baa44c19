/*
 * Test helpers that talk to the backend over HTTPS and poll the Robolectric main looper. signIn
 * resets backend state and writes the user id, token, name and address into AppPref, so it must
 * run before any screen reads them. launchHome, waitFor and texts let tests start the app and read
 * what it shows.
 */
package com.payment.paysstiq

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.payment.paysstiq.app.AppPref
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The server stand-in as tests and the start use it: its state, the signed-in user, and waiting for the app. */
object Backend {
    /**
     * Retries any IOException every 200 ms until 20 s have passed, then rethrows it. Other errors
     * escape at once, such as a ClassCastException when BASE_URL is not HTTPS.
     */
    fun call(path: String, body: JSONObject? = null): JSONObject {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            try {
                val con = URL(BuildConfig.BASE_URL + path).openConnection() as HttpsURLConnection
                if (body != null) {
                    con.requestMethod = "POST"
                    con.doOutput = true
                    con.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                return JSONObject(con.inputStream.bufferedReader().readText())
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    fun state(): JSONObject = call("test/state")

    fun setState(patch: String) = call("test/state", JSONObject(patch))

    /** Resets the stand-in to its seed and stores the signed-in user as the seed holds it. */
    fun signIn() {
        // An empty body still makes this call a POST.
        call("test/reset", JSONObject())
        // The seed path is relative to the working directory.
        val user = JSONObject(File("stubs/backend/seed.json").readText()).getJSONObject("users").getJSONObject("101")
        AppPref.setValue("user_id", "101")
        for (key in listOf("token", "user_name", "address")) AppPref.setValue(key, user.getString(key))
    }

    /** Starts the app as its launcher does, signed in, and waits for the home screen's balance. */
    fun launchHome(): Activity {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        // Starts from the launcher intent rather than from a fixed activity class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        waitFor("the home screen") { activity.findViewById<TextView>(R.id.tvMainWallet)?.text?.startsWith("₹ ") == true }
        return activity
    }

    fun waitFor(what: String = "the app", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first lets posted LiveData values and UI tasks run before each check. On
            // timeout, check throws IllegalStateException naming what was awaited.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    fun texts(view: View): List<String> = when {
        // A hidden view drops its whole subtree from the result, and texts come out in depth-first
        // order.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
