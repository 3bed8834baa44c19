/*
 * Robolectric tests of MainActivity's home screen. start signs in, seeds Backend with a JSON patch
 * (u wraps one for user 101), sets up the activity through ctl and waits until the main wallet has
 * text and all three shimmers are gone. A later state change reaches the screen only after a pause
 * and resume, which the tests use as a reload. The checks read view texts, dialogs, toasts, prefs
 * and started intents, which opened takes one at a time in launch order.
 */
package com.payment.paysstiq

import android.view.*
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.ui.MainActivity
import com.payment.paysstiq.ui.subscription.isRetailerExpired
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val ctl = Robolectric.buildActivity(MainActivity::class.java)
    private val act get() = ctl.get()
    private fun <T : View> v(id: Int): T = act.findViewById(id)
    private fun t(id: Int) = v<TextView>(id).text.toString()
    private fun gone(vararg ids: Int) = ids.all { v<View>(it).visibility == View.GONE }
    private fun u(p: String) = """{"users":{"101":$p}}"""
    private val shimmers = intArrayOf(R.id.secShimmer, R.id.secShimmerBooking, R.id.secShimmerExtraService)
    private fun loaded() = t(R.id.tvMainWallet) > "" && gone(*shimmers)
    private fun dialogs(id: Int) = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(id) != null }
    /**
     * nextStartedActivity removes the intent it returns, so launches must be taken in order. With
     * nothing started, this throws instead of failing the comparison.
     */
    private fun opened(name: String) = shadowOf(act).nextStartedActivity.also { name eq it.component!!.className.substringAfterLast('.') }
    private fun more(rv: Int, row: Int) = v<ViewGroup>(rv).getChildAt(row).findViewById<View>(R.id.tvServiceMore)
    private fun pref(vararg k: String) = "${k.map { AppPref.getValue(it) } + act.getSharedPreferences("base_pref", 0).getString("cc_pay_balance", "")}"
    private fun w(until: () -> Boolean) = Backend.waitFor(done = until)
    private infix fun Any?.eq(a: Any?) = Assert.assertEquals(this, a)

    private fun start(patch: String = "{}") {
        Backend.signIn()
        Backend.setState(patch)
        ctl.setup()
        w { loaded() }
    }

    private fun tap(root: View, s: String) {
        // Takes the last view whose text matches, then climbs to the nearest ancestor with a click
        // listener; last() throws when nothing matches.
        var x = ArrayList<View>().also { root.findViewsWithText(it, s, View.FIND_VIEWS_WITH_TEXT) }.last()
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
    }

    @Test
    fun balance() {
        start(u("""{"wallet":{"outletid":"OUT7"},"ekyc_status":"pending","kyc_status":"no"}"""))
        true eq (""""outletid":"OUT7"""" in AppPref.getValue("wallet_balance"))
        "[OUT7, pending, no, ₹ 800.0]" eq pref("con_dmt_outlet_id", "ekyc_status", "kyc_status")
        // This state has a null outlet id, a main wallet of -1300.0 and ccWallet as a string. The
        // checks then expect the outlet pref "none", cc_pay_balance "₹ 12.5" and a total of "₹
        // 0.0".
        Backend.setState(u("""{"wallet":{"outletid":null,"mainWallet":-1300.0,"ccWallet":"12.5"}}"""))
        ctl.pause().resume()
        w { t(R.id.tvMainWallet) == "₹ -1300.0" }
        "[none, ₹ 12.5] ₹ 0.0" eq pref("con_dmt_outlet_id") + " " + t(R.id.tvTotalBal)
    }

    @Test
    fun subscriptionAndNotice() {
        start(u("""{"subsUlr":"buy","wallet":{"notice":"<b>Shop</b> shut"}}"""))
        "Shop shut" eq "${dialogs(R.id.tvNotice).single().findViewById<TextView>(R.id.tvNotice).text}"
        val d = dialogs(R.id.llPlans).single()
        true eq Backend.texts(d.window!!.decorView).containsAll(listOf("Basic Rs 999", "AEPS, mATM and DMT for a year"))
        true eq isRetailerExpired(act)
        "buy Subscription Purchase" eq opened("WebActivity").run { getStringExtra("url") + " " + getStringExtra("serviceType") }
        Backend.setState(u("""{"subscription":true,"subsUlr":"","wallet":{"notice":" "}}"""))
        ctl.pause().resume()
        // The next check expects one plans dialog and one notice dialog in all. So this reload,
        // with an active subscription and a blank notice, shows neither again.
        w { !isRetailerExpired(act) }
        "11" eq "${dialogs(R.id.llPlans).size}${dialogs(R.id.tvNotice).size}"
        d.findViewById<View>(R.id.btnClose).performClick()
        true eq act.isFinishing
    }

    @Test
    fun headerAndSections() {
        start()
        "Ravi Kumar 12 Market Road, Jaipur" eq t(R.id.tvSName) + " " + t(R.id.tvSAddress)
        v<View>(R.id.imgSupport).performClick()
        opened("ContactUs")
        // In the check after this one, 0 and 8 are View.VISIBLE and View.GONE, so only the second
        // service row hides its More link.
        v<View>(R.id.rvPayViaCard).performClick()
        "ccpayment" eq opened("RepaymentActivity").getStringExtra("type")
        "[0, 8, 0]" eq "${(0..2).map { more(R.id.rvService, it).visibility }}"
        tap(v(R.id.rvAfService), "Personal Loan")
        "Personal Loan1" eq opened("AffiliateProduct").run { getStringExtra("title") + getStringExtra("depId") }
        tap(v(R.id.rvAfService), "Insurance")
        "Under Development" eq ShadowToast.getTextOfLatestToast()
        val links = v<View>(R.id.secServiceLink)
        tap(links, "PAN Card")
        "https://portal.example/pan" eq shadowOf(act).nextStartedActivity.dataString
        // Gold Loan, like Insurance, must start nothing; otherwise the next pop would return its
        // intent instead of QuickLinkAll's.
        tap(links, "Gold Loan")
        tap(links, "More")
        opened("QuickLinkAll")
        // These More links only switch the service tab's title, and the closing null check
        // confirms that none of them launched anything.
        more(R.id.rvService, 2).performClick()
        w { t(R.id.tvServiceTitle) == "Bills & More" }
        tap(v(R.id.bottomNav), "Home")
        w { loaded() }
        more(R.id.rvAfService, 1).performClick()
        w { t(R.id.tvServiceTitle) == "Insurance & Cards" }
        null eq shadowOf(act).nextStartedActivity
    }

    @Test
    fun slider() {
        start()
        val vp = v<ViewPager2>(R.id.vpSlider)
        fun idle(ms: Long) = shadowOf(act.mainLooper).idleFor(Duration.ofMillis(ms)).run { vp.currentItem }
        w { vp.adapter != null }
        // Idles in 100 ms steps only while page 0 shows, so it stops just after the first
        // automatic move, at most 3100 ms in.
        repeat(31) { if (vp.currentItem == 0) idle(100) }
        // From there, 2800 ms more still shows page 1, 800 more (3600 in all) shows page 2, and
        // 3600 more wraps to 0. So each move comes roughly between 2800 and 3600 ms.
        listOf(1, 2, 0) eq listOf(2800L, 800, 3600).map { idle(it) }
        ctl.pause().resume()
        1 eq idle(3600)
    }

    @Test
    fun swipeRefresh() {
        start()
        Backend.setState("""{"users":{"101":{"wallet":{"mainWallet":9.0}}},"services":[],"departments":[],"links":{"links":[]},"slides":[]}""")
        val s = v<SwipeRefreshLayout>(R.id.secSwipe)
        // what a pull calls once its indicator settles
        s.isRefreshing = true
        (s.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        true eq (shimmers.none { gone(it) } && gone(R.id.rvService, R.id.rvAfService))
        w { loaded() && t(R.id.tvMainWallet) == "₹ 9.0" && gone(R.id.secSlider, R.id.secQuickLink) }
        "[]" eq "${Backend.texts(v(R.id.rvService)) + Backend.texts(v(R.id.rvAfService))}"
        false eq s.isRefreshing
    }

    @Test
    fun reports() {
        // There are records for users 101 and 102. The report page, fetched with java.net.URL from
        // the url given to WebActivity, must list only the signed-in user 101's R7.
        start("""{"records":[{"kind":"wallet2wallet","user":"101","n":"R7"},{"kind":"wallet2wallet","user":"102","n":"R8"}]}""")
        v<View>(R.id.tvTxnReportBtn).performClick()
        val d = ShadowDialog.getLatestDialog()
        "[Transaction Reports, Fund Request, Wallet Transfer, Settlement, AEPS, Micro ATM]" eq "${Backend.texts(d.window!!.decorView)}"
        tap(d.window!!.decorView, "Wallet Transfer")
        val i = opened("WebActivity")
        "Wallet Transfer" eq i.getStringExtra("serviceType")
        "[true, false]" eq java.net.URL(i.getStringExtra("url")).readText().run { "${listOf("R7", "R8").map { it in this }}" }
    }
}
