/*
 * Drives the AEPS flow end to end under Robolectric. open finds the AEPS tile and starts the SDK
 * screen from the intent that tile fires. pay fills the form and round-trips a capture screen. The
 * tests then check dialogs, the backend's recorded state and wallet text.
 */
package com.payment.paysstiq

import android.content.Intent
import android.view.*
import android.widget.*
import com.payment.paysstiq.ui.MainActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import rdservice.CaptureActivity
import welsabex.mobile.sdk.ui.WelsaBexMainActivity
import welsabex.mobile.sdk.vm.SBMTxnViewModel

@RunWith(RobolectricTestRunner::class)
class AepsFlowTest {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var sdk: WelsaBexMainActivity

    // Earlier tests' screens stay alive and would take the result too.
    @Before
    fun dropStale() {
        val bus = EventBus.getDefault()
        // typesBySubscriber is private, so it is read through reflection. Its keys are the
        // registered subscribers, and toList copies them so that unregistering does not change the
        // map during the loop.
        val f = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (f.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
    }

    /**
     * Searches depth-first and matches the whole text exactly, unlike dialog, which matches a
     * substring.
     */
    private fun find(v: View, t: String): View? = when {
        v is TextView && v.text.toString() == t -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), t) }
        else -> null
    }

    private fun dialog(text: String) = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && Backend.texts(it.window!!.decorView).any { t -> text in t } }

    /**
     * List toString joins the texts, so ["CW", "amount", "500"] becomes "[CW, amount, 500]". This
     * lets "CW, amount, 500" span adjacent views, and "[Error" matches a first text that starts
     * with Error.
     */
    private fun shown(x: String, vararg has: String) {
        Backend.waitFor(x) { dialog(x) != null }
        val all = Backend.texts(dialog(x)!!.window!!.decorView).toString()
        has.forEach { assertTrue(all, it in all) }
    }

    private fun data() = Backend.state().getJSONObject("data")

    private fun balance(a: String) = data().getJSONObject("customers").getJSONObject(a).getDouble("balance")

    private fun Intent.ref() = getStringExtra("clientRefId")

    /**
     * Waits for at least n records, then requires exactly n and returns, for each record, the
     * string values of keys k.
     */
    private fun updates(n: Int, vararg k: String): List<List<String>> {
        Backend.waitFor { data().getJSONArray("records").length() >= n }
        val r = data().getJSONArray("records")
        assertEquals(n, r.length())
        return (0 until n).map { i -> k.map { r.getJSONObject(i).getString(it) } }
    }

    private fun tap(id: Int) = sdk.findViewById<View>(id).performClick()

    @Suppress("DEPRECATION")
    private fun back() = sdk.onBackPressed()

    private fun put(id: Int, t: String) = sdk.findViewById<EditText>(id).setText(t)

    private fun open(tab: Boolean = false): Intent {
        // main starts unset in each test instance, so the first call signs in, which resets the
        // backend, and builds MainActivity. Later calls reuse main unless tab asks for a fresh one
        // opened on the service tab.
        if (tab || !::main.isInitialized) {
            Backend.signIn()
            main = buildActivity(MainActivity::class.java).setup()
            if (tab) main.get().findViewById<View>(R.id.service).performClick()
        }
        val root = main.get().window.decorView
        Backend.waitFor { find(root, "AEPS") != null }
        (find(root, "AEPS")!!.parent as View).performClick()
        var i: Intent? = null
        Backend.waitFor { i = shadowOf(main.get()).nextStartedActivity; i != null }
        sdk = buildActivity(WelsaBexMainActivity::class.java, i).setup().get()
        // Waiting until the spinner holds 4 banks shows that the bank list reply has arrived.
        Backend.waitFor { sdk.findViewById<Spinner>(R.id.spBank).count == 4 }
        return i!!
    }

    private fun pay(aadhaar: String, type: Int = R.id.rbBE, amount: String = "", face: Boolean = false) {
        put(R.id.etAadhaar, aadhaar)
        tap(type)
        put(R.id.etAmount, amount)
        tap(if (face) R.id.btnFace else R.id.btnFinger)
        // The capture request is run through CaptureActivity, and its result is handed back to the
        // SDK screen.
        val ask = shadowOf(sdk).nextStartedActivity
        val cap = buildActivity(CaptureActivity::class.java, Intent(ask)).setup().get()
        find(cap.window.decorView, "Capture")!!.performClick()
        shadowOf(sdk).receiveResult(ask, shadowOf(cap).resultCode, shadowOf(cap).resultIntent)
        tap(R.id.btnSubmit)
    }

    @Test
    fun homeWithdrawalReceiptAndNextBalance() {
        val sent = open()
        assertEquals("9876500001", sent.getStringExtra("mobile"))
        // main is stopped first, so its wallet text refreshes only on resume: 1200.0 before and
        // 1700.0 after the 500 withdrawal.
        main.pause().stop()
        pay("234567890123", R.id.rbCW, "500")
        shown("AEPS Receipt", "Status: SUCCESS", sent.ref()!!, "CW, amount, 500, balance, 9500.00", "XXXXXXXX0123")
        assertTrue(sdk.isFinishing)
        assertEquals(listOf(listOf("SUCCESS", sent.ref())), updates(1, "status", "clientRefId"))
        assertEquals(9500.0, balance("234567890123"), 0.0)
        val wallet = main.get().findViewById<TextView>(R.id.tvAepsWallet)
        assertEquals("₹ 1200.0", wallet.text)
        main.resume()
        Backend.waitFor { wallet.text == "₹ 1700.0" }
    }

    @Test
    fun homeBalanceEnquiryByFace() {
        open()
        pay("345678901234", face = true)
        shown("AEPS Receipt", ", BE, amount, 0, balance, 300.00,")
        updates(1)
    }

    @Test
    fun refusedTxnEndsInErrorDialogWithInitiateRefs() {
        val ref = open().ref()
        // A refused 2FA posts FAILED with the clientRefId the screen was opened with. The second
        // open reuses main and gets a new SDK screen.
        pay("999999999999")
        shown("Invalid Aadhaar number", "[Error")
        assertEquals(listOf(listOf("FAILED", ref)), updates(1, "status", "clientRefId"))
        open()
        pay("345678901234", R.id.rbCW, "500")
        shown("Insufficient balance in customer account")
        updates(2)
        assertEquals(300.0, balance("345678901234"), 0.0)
    }

    @Test
    fun inputChecksFailed2faStaysBackLeavesNoDialog() {
        val ref = open().ref()
        // Each pass toasts one message in the order submit checks them, then fills in the Aadhaar
        // so that the next check is reached.
        for ((id, msg) in listOf(R.id.rbBE to "Enter the 12 digit Aadhaar number", R.id.rbCW to "Enter the amount",
                R.id.rbBE to "Capture finger or face first")) {
            tap(id)
            tap(R.id.btnSubmit)
            assertEquals(msg, getTextOfLatestToast())
            put(R.id.etAadhaar, "234567890123")
        }
        // Changing the stored appSecret makes the sent credentials stale, so 2FA fails into the
        // error dialog and the screen stays open.
        Backend.setState("""{"users":{"101":{"appSecret":"OLD"}}}""")
        pay("234567890123")
        shown("Invalid credentials")
        assertFalse(sdk.isFinishing)
        // Back posts FAILED with BackPressed and finishes the screen; in this flow no dialog shows
        // that message.
        back()
        assertTrue(sdk.isFinishing)
        assertEquals(listOf(listOf("BackPressed", ref)), updates(1, "message", "clientRefId"))
        assertNull(dialog("BackPressed"))
    }

    @Test
    fun serviceTabMiniStatementThenBackShowsError() {
        open(tab = true)
        main.pause().stop()
        pay("234567890123", R.id.rbMS)
        shown("AEPS Receipt", "statement, , , 2024-05-05  DR  1500.00  ATM withdrawal, , 2024-05-02  CR  5000.00")
        main.resume()
        val ref = open().ref()
        // In this flow the BackPressed result does show as a dialog, and it becomes the second
        // record.
        back()
        shown("BackPressed")
        assertEquals(listOf("FAILED", ref), updates(2, "status", "clientRefId")[1])
    }

    @Test
    fun sdkViewModelInitiatesWithUsersHeaders() {
        Backend.signIn()
        val vm = SBMTxnViewModel()
        // Calls the view model directly; the backend must record the reference it issued against
        // user 101.
        vm.aepsInitiate("101")
        Backend.waitFor { vm.aepsInitiateRes.value != null }
        val ref = vm.aepsInitiateRes.value!!.clientRefId
        assertEquals("101", data().getJSONObject("issued").getJSONObject(ref!!).getString("user"))
    }
}
