/*
 * Robolectric tests of the Micro ATM flow from home and from the service tab. sheet fills the
 * type-and-amount dialog. card waits for the XMatmTxn launch, runs that screen in its own
 * controller and feeds its result to main through main's ActivityResultRegistry. updates reads
 * Backend's records of kind "matm". The tests check the extras sent, the receipt or cancel dialog,
 * and the fields recorded. When card rebuilds the activity from saved state, main is replaced, so
 * later steps act on the rebuilt one.
 */
package com.payment.paysstiq

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.payment.paysstiq.ui.MainActivity
import ipaymatm.mobile.sdk.ui.XMatmTxn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MicroAtmTest {
    private lateinit var main: Activity

    /**
     * Searches depth-first and returns the first exact whole-text match in child order. Unlike
     * find in ServiceRoutingTest, it also finds hidden views.
     */
    private fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Returns the latest shown dialog that is still showing and has any text containing text, so a
     * dismissed receipt no longer counts.
     */
    private fun dialog(text: String): Dialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && Backend.texts(it.window!!.decorView).any { t -> text in t } }

    /** Taps Micro ATM on the screen shown, picks the type, types the amount and taps Continue. */
    private fun sheet(cw: Boolean, amount: String = "") {
        Backend.waitFor("Micro ATM") { find(main.window.decorView, "Micro ATM") != null }
        (find(main.window.decorView, "Micro ATM")!!.parent as View).performClick()
        // Assumes the sheet just opened is the newest dialog shown.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        root.findViewById<View>(if (cw) R.id.radioCW else R.id.radioBE).performClick()
        root.findViewById<EditText>(R.id.etAmount).setText(amount)
        root.findViewById<View>(R.id.btnContinue).performClick()
    }

    /**
     * Waits for XMatmTxn, taps its button or presses back, and hands its result to the screen: with [none], a
     * cancel with no intent; with [restore], to the screen rebuilt from its saved state, as after the app's
     * process ended meanwhile.
     */
    private fun card(back: Boolean, none: Boolean = false, restore: Boolean = false): Intent {
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult removes the launch it returns, so each call of card
        // consumes exactly one launch.
        Backend.waitFor("XMatmTxn") { started = shadowOf(main).nextStartedActivityForResult; started != null }
        val intent = started!!.intent
        assertEquals(XMatmTxn::class.java.name, intent.component!!.className)
        // The state is saved from the old activity and a new MainActivity is set up with it. The
        // old request code then goes to the new activity's registry, which gets its registrations
        // back from that bundle.
        if (restore) main = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle().also {
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, it) }).get()
        val sdk = Robolectric.buildActivity(XMatmTxn::class.java, intent).setup().get()
        @Suppress("DEPRECATION")
        if (back) sdk.onBackPressed() else find(sdk.window.decorView, "Read Card")!!.performClick()
        assertTrue(sdk.isFinishing)
        // With none set, the code is RESULT_CANCELED and no intent is passed, whatever XMatmTxn
        // itself set.
        val code = if (none) Activity.RESULT_CANCELED else shadowOf(sdk).resultCode
        (main as ComponentActivity).activityResultRegistry
            .dispatchResult(started!!.requestCode, code, shadowOf(sdk).resultIntent.takeUnless { none })
        return intent
    }

    /**
     * Polls until at least n matm records exist, then returns all of them in record order, so more
     * than n may come back.
     */
    private fun updates(n: Int): List<JSONObject> {
        var list = listOf<JSONObject>()
        Backend.waitFor("the update") {
            val r = Backend.state().getJSONObject("data").getJSONArray("records")
            list = (0 until r.length()).map { r.getJSONObject(it) }.filter { it.getString("kind") == "matm" }
            list.size >= n
        }
        return list
    }

    @Test
    fun homeWithdrawalOf500ShowsReceiptAndRecordsTheUpdate() {
        main = Backend.launchHome()
        sheet(cw = true, amount = "500")
        val sent = card(back = false)
        for ((k, v) in listOf("merchantCode" to "MC101", "mobile" to "9876500001", "appId" to "APP101",
                "appSecret" to "SEC101", "txnType" to "CW", "amount" to "500"))
            assertEquals(k, v, sent.getStringExtra(k))
        val ref = sent.getStringExtra("clientRefId")!!
        Backend.waitFor("the receipt") { dialog("Micro ATM Receipt") != null }
        val receipt = Backend.texts(dialog("Micro ATM Receipt")!!.window!!.decorView)
        // The receipt must show the status, the message, the amount and the clientRefId that was
        // sent.
        assertTrue(receipt.toString(), receipt.containsAll(listOf("Status: 00", "Transaction Successful", "500", ref)))
        val u = updates(1).single()
        assertEquals(listOf("00", "500", "CW", ref), listOf("status", "txnAmount", "transType", "clientRefId").map { u.getString(it) })
    }

    @Test
    fun homeRefusesNineThenBalanceEnquiryBackEndsCancelledWithTheGapsFilled() {
        main = Backend.launchHome()
        sheet(cw = true, amount = "9")
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast())
        shadowOf(main.mainLooper).idle()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // A refused amount starts no XMatmTxn and leaves Backend's issued object empty.
        assertEquals(0, Backend.state().getJSONObject("data").getJSONObject("issued").length())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        sheet(cw = false, amount = "9")
        val sent = card(back = true)
        // Balance enquiry sends amount "0" even though 9 was typed, so the amount check that
        // refused 9 above does not stop it.
        assertEquals(listOf("BE", "0"), listOf(sent.getStringExtra("txnType"), sent.getStringExtra("amount")))
        Backend.waitFor("the cancel") { dialog("Seems you have cancelled the transaction") != null }
        assertTrue(dialog("Back Pressed.") != null)
        assertNull(dialog("Micro ATM Receipt"))
        val u = updates(1).single()
        assertEquals(listOf("002", "Back Pressed.", "0", "BE", sent.getStringExtra("clientRefId")),
            listOf("status", "message", "txnAmount", "transType", "clientRefId").map { u.getString(it) })
        sheet(cw = false)
        val ref = card(back = true, none = true).getStringExtra("clientRefId")
        // With no result intent, a second record still appears, with an empty status and the
        // reference that card sent.
        assertEquals(listOf("", ref), updates(2)[1].run { listOf(getString("status"), getString("clientRefId")) })
    }

    @Test
    fun serviceTabWithdrawalShowsReceiptAndBackIsCancelledWithAFreshReference() {
        main = Backend.launchHome()
        main.findViewById<View>(R.id.service).performClick()
        sheet(cw = true, amount = "10.5")
        // 10.5 is refused with the same toast as 9, while 500 and 250 go through.
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        sheet(cw = true, amount = "500")
        val first = card(back = false)
        Backend.waitFor("the receipt") { dialog("Micro ATM Receipt") != null }
        assertTrue(Backend.texts(dialog("Micro ATM Receipt")!!.window!!.decorView).contains("500"))
        dialog("Micro ATM Receipt")!!.dismiss()
        sheet(cw = true, amount = "250")
        val second = card(back = true)
        Backend.waitFor("the cancel") { dialog("Seems you have cancelled the transaction") != null }
        assertNull(dialog("Micro ATM Receipt"))
        val u = updates(2)
        // Every launch carries its own clientRefId.
        assertNotEquals(first.getStringExtra("clientRefId"), second.getStringExtra("clientRefId"))
        assertEquals(listOf("00", "002"), u.map { it.getString("status") })
        assertEquals(listOf("500", "250"), u.map { it.getString("txnAmount") })
        sheet(cw = false)
        // Pressing back on the rebuilt activity still records a third update, with status 002.
        card(back = true, restore = true)
        assertEquals("002", updates(3)[2].getString("status"))
    }
}
