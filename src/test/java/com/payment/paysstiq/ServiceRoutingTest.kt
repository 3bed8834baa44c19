/*
 * Robolectric tests of where each service tile leads, on the home tab and on the service tab. seed
 * adds to Backend's list a service with no sub-services and two sub-services with unusual slugs.
 * onboarded sets outlet ids and reloads home. Each check opens, toasts or shows a dialog for a
 * tile found by its shown name. opens also confirms the target is declared and sets it up, so a
 * launch that cannot start fails here. Tiles with the same name route differently on the two tabs,
 * and before and after onboarding.
 */
package com.payment.paysstiq

import android.app.Activity
import android.view.*
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.ui.bbps.BbpsProviderList
import com.payment.paysstiq.ui.dmt.ipaydmt.ui.*
import com.payment.paysstiq.ui.paysprintdmt.onboarding.*
import com.payment.paysstiq.ui.recharge.ActivityEnterNumber
import com.payment.paysstiq.ui.webview.GiblWebViewActivity
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import payment.app.courier.CourierActivity
import payment.app.creditcard.CreditCardActivity
import payment.app.lic.LicActivity
import payment.app.moneytransfer.MoneyTransferActivity
import payment.app.rentpayment.RepaymentActivity
import welsabex.mobile.sdk.ui.WelsaBexMainActivity
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class ServiceRoutingTest {
    private lateinit var act: Activity

    /**
     * Only shown views count, so a tile on a hidden tab or pane is not found.
     */
    private fun find(v: View, text: String): TextView? = if (!v.isShown) null else if (v is TextView)
        v.takeIf { "${it.text}" == text } else (v as? ViewGroup)?.run {
        (0 until childCount).firstNotNullOfOrNull { find(getChildAt(it), text) }
    }

    private fun view(text: String): TextView {
        var t: TextView? = null
        Backend.waitFor(text) { find(act.findViewById(R.id.container), text).also { t = it } != null }
        return t!!
    }

    private fun tap(name: String) {
        var v: View = view(name)
        // Climbs up to the RecyclerView's row, which is the view expected to take the click.
        while (v.parent !is RecyclerView) v = v.parent as View
        v.performClick()
    }

    private fun tab(id: Int) = act.findViewById<View>(id).performClick()

    private fun opens(name: String, cls: KClass<*>, type: String? = null) = tap(name).run {
        Backend.waitFor(name) { shadowOf(act).peekNextStartedActivity() != null }
        shadowOf(act).nextStartedActivity.also {
            assertEquals(name, cls.java.name, it.component!!.className)
            assertEquals(name, type, it.getStringExtra("type"))
            // Throws NameNotFoundException when the activity is not in the manifest. The setup
            // that follows runs the target's start-up with the same intent.
            act.packageManager.getActivityInfo(it.component!!, 0)
            Robolectric.buildActivity(cls.java.asSubclass(Activity::class.java), it).setup()
        }
    }

    private fun toast(name: String, text: String) =
        tap(name).run { assertEquals(text, ShadowToast.getTextOfLatestToast()) }

    private fun dialog(name: String, id: Int) = tap(name).run { ShadowDialog.getLatestDialog() }.run {
        assertTrue(name, isShowing && findViewById<View>(id) != null)
        dismiss()
    }

    private fun seed() = Backend.state().getJSONObject("data").getJSONArray("services").also {
        // put returns the array, so getJSONObject(0) is the first service. That service gains CC
        // Upper with slug CCPayment and Cased with slug dmt, while Empty is added last with no
        // subService.
        it.put(JSONObject("""{"serviceName":"Empty"}""")).getJSONObject(0).getJSONArray("subService")
            .put(JSONObject("""{"serviceName":"CC Upper","serviceSlug":"CCPayment"}"""))
            .put(JSONObject("""{"serviceName":"Cased","serviceSlug":"dmt","isActive":"Active"}"""))
        Backend.setState(JSONObject().put("services", it).toString())
    }

    private fun onboarded() {
        // Sets outlet ids for both DMT providers, then taps Home so the screen reloads and stores
        // con_dmt_outlet_id.
        Backend.setState("""{"users":{"101":{"ipayOutletId":"IPO101","wallet":{"outletid":"OUT101"}}}}""")
        tab(R.id.home)
        Backend.waitFor { AppPref.getValue("con_dmt_outlet_id") == "OUT101" }
    }

    @Test
    fun homeRoutesEachSlug() {
        act = Backend.launchHome()
        seed()
        opens("Money Transfer", MoneyTransferActivity::class)
        opens("Con DMT", ConDmtOnbardActivity::class)
        opens("iPay DMT", IpayDmtAgentRegistrationActivity::class)
        opens("Credit Card", CreditCardActivity::class)
        opens("LIC", LicActivity::class)
        opens("Courier", CourierActivity::class)
        opens("CC Load Wallet", RepaymentActivity::class, "ccloadwallet")
        opens("Mobile", ActivityEnterNumber::class, "MOBILE")
        opens("DTH", ActivityEnterNumber::class, "DTH")
        opens("Electricity", BbpsProviderList::class, "electricity")
        // On home, GIBL opens a web view at BASE_URL plus gibl/portal with form data for agent
        // 101. On the service tab, it opens BbpsProviderList of type gibl.
        val g = opens("GIBL", GiblWebViewActivity::class)
        assertEquals(BuildConfig.BASE_URL + "gibl/portal", g.getStringExtra("url"))
        assertTrue(g.getStringExtra("data")!!.startsWith("agent=101&ref="))
        toast("FASTag", "FASTag is under maintenance")
        toast("Gas", "Coming Soon")
        toast("Gift Card", "Type is not available")
        dialog("Payout", R.id.tvTitle)
        dialog("JioPG", R.id.etEmail)
        dialog("Micro ATM", R.id.radioCW)
        opens("AEPS", WelsaBexMainActivity::class)
        tab(R.id.service)
        onboarded()
        // On home, the upper-case CCPayment slug passes type ccpayment, and Cased (slug dmt)
        // toasts Coming Soon. On the service tab, CC Upper passes no type and Cased toasts Under
        // Development.
        opens("CC Upper", RepaymentActivity::class, "ccpayment")
        toast("Cased", "Coming Soon")
        opens("iPay DMT", IpayRemitierVerificationActivity::class)
        opens("Con DMT", ConDmtActivity::class)
    }

    @Test
    fun serviceTabRoutesItsOwnSet() {
        act = Backend.launchHome()
        seed()
        tab(R.id.service)
        opens("Money Transfer", MoneyTransferActivity::class)
        opens("Con DMT", ConDmtOnbardActivity::class)
        opens("iPay DMT", IpayDmtAgentRegistrationActivity::class)
        opens("CC Upper", RepaymentActivity::class)
        toast("Cased", "Under Development")
        dialog("Payout", R.id.tvTitle)
        dialog("Micro ATM", R.id.radioCW)
        opens("AEPS", WelsaBexMainActivity::class)
        tap("Payments")
        opens("GIBL", BbpsProviderList::class, "gibl")
        dialog("JioPG", R.id.etEmail)
        tap("Bills & More")
        opens("Mobile", ActivityEnterNumber::class, "MOBILE")
        // Courier, Gas and Gift Card also differ from home here: a BbpsProviderList of type
        // courier, then Under Development, then Type is not viable.
        opens("Courier", BbpsProviderList::class, "courier")
        toast("FASTag", "FASTag is under maintenance")
        toast("Gas", "Under Development")
        toast("Gift Card", "Type is not viable")
        // Only after onboarding do iPay DMT and Con DMT skip their onboarding screens.
        onboarded()
        tab(R.id.service)
        opens("iPay DMT", IpayRemitierVerificationActivity::class)
        opens("Con DMT", ConDmtActivity::class)
    }

    private fun menu(on: String, off: String) {
        fun lit(n: String) = view(n).currentTextColor == act.getColor(R.color.colorPrimary_Deep)
        assertEquals(on, "${act.findViewById<TextView>(R.id.tvServiceTitle).text}")
        assertTrue(lit(on) && !lit(off))
    }

    @Test
    fun serviceTabMenuMovesHighlightAndFillsPane() {
        act = Backend.launchHome()
        seed()
        (view("Bills & More").parent as ViewGroup).getChildAt(1).performClick()
        // Runs main-looper tasks one at a time, up to 500, so the progress bar is caught while the
        // pane is loading rather than after.
        assertTrue((1..500).any {
            shadowOf(act.mainLooper).runOneTask()
            act.findViewById<View?>(R.id.progressBar)?.isShown == true
        })
        view("Gift Card")
        assertFalse(act.findViewById<View>(R.id.progressBar).isShown)
        menu("Bills & More", "Banking")
        tap("Banking")
        view("Money Transfer")
        menu("Banking", "Bills & More")
        tap("Empty")
        // Empty has no sub-services, so its pane ends up with no items.
        Backend.waitFor { act.findViewById<RecyclerView>(R.id.rvServiceItems).childCount == 0 }
        menu("Empty", "Banking")
    }
}
