package com.payment.paysstiq

import android.app.Activity
import android.content.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.*
import com.payment.paysstiq.Backend.waitFor
import com.payment.paysstiq.ui.ccsettlement.CcSettlementActivity
import com.payment.paysstiq.ui.customWebview.WebActivity
import com.payment.paysstiq.ui.fragment.HomeFrag
import com.payment.paysstiq.ui.payout.ActivityBenList
import com.payment.paysstiq.viewmodels.HomeVM
import com.payment.paysstiq.R.id.*
import org.junit.Assert.assertEquals
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class FundFlowsTest {
    private lateinit var a: Activity
    private val root get() = a.window.decorView

    @Before
    fun start() { a = Backend.launchHome() }

    private fun dlg(s: String) = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && Backend.texts(it.window!!.decorView).any { t -> s in t } }?.window?.decorView
    private fun wait(s: String): View = waitFor(s) { dlg(s) != null || toast() == s }.let { dlg(s) ?: root }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun top() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun send(v: View, btn: Int, vararg f: Pair<Int, String>) {
        f.forEach { (id, s) -> v.findViewById<EditText>(id).setText(s) }
        v.findViewById<View>(btn).performClick()
        waitFor { true }
    }
    private fun pick(menu: Int, item: Int) {
        send(root, menu)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
    }
    private fun tapText(s: String) = ArrayList<View>().let { l ->
        waitFor(s) { root.findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT); l.isNotEmpty() }
        generateSequence(l[0]) { it.parent as? View }.first { it.isClickable }.performClick()
    }
    private fun next(): Intent =
        waitFor { shadowOf(a).peekNextStartedActivity() != null }.let { shadowOf(a).nextStartedActivity }
    private fun data() = Backend.state().getJSONObject("data")
    private fun wallet(u: String = "101") = data().getJSONObject("users").getJSONObject(u).getJSONObject("wallet")
    private fun recs() = data().getJSONArray("records")
    private fun sent(url: String) = data().getJSONObject("issued").getJSONObject(url.split("/", "tr=").last())
    private fun str(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun manualRequest() {
        pick(secAddFund, 0)
        val d = wait("Pay by UPI: upi://pay?pa=portal@hdfcbank")
        send(d, btnSubmit)
        wait("Please enter amount")
        d.findViewById<Spinner>(spMode).setSelection(2)
        send(d, btnSubmit, etAmount to "500", etRefNo to "UTR9")
        wait("Fund request submitted")
        val r = recs().getJSONObject(0)
        assertEquals("1 1 3 500.0 UTR9", "${recs().length()} " + listOf("fundBankId", "paymode", "amount", "refNo")
            .joinToString(" ") { "${r[it]}" })
    }

    @Test
    fun walletToWallet() {
        val m = "9876500002"
        for ((f, msg) in listOf(listOf("", "1") to "Please enter mobile number", listOf(m, "") to "Please enter amount",
            listOf(m, "1", "123") to "Please enter valid T-PIN", listOf(m, "1", "9999") to "Invalid T-PIN",
            listOf("9876500009", "1") to "Unknown mobile", listOf(m, "3000") to "Insufficient balance",
            listOf(m, "100") to "Rs 100.00 transferred to $m")
        ) {
            pick(secAddFund, 1)
            send(wait("Wallet to Wallet"), btnSubmit, etMobile to f[0], etAmount to f[1], etTPin to f.getOrElse(2) { "1234" })
            wait(msg)
        }
        assertEquals(listOf(2400.5, 600.0, 1), listOf(wallet()["mainWallet"], wallet("102")["mainWallet"], recs().length()))
        send(root, home)
        waitFor { str(root, tvMainWallet) == "₹ 2400.5" }
    }

    @Test
    fun paymentGatewayLink() {
        pick(secAddFund, 2)
        send(top(), btnSubmit, etMobile to "9876500001", etAmount to "250")
        wait("Please fill all required fields")
        send(top(), btnSubmit, etEmail to "r@x.in")
        val d = wait("Payment Link")
        val url = str(d, tvUrl)
        assertEquals("loadwalletpg Ravi Kumar 250", sent(url).let { "${it["type"]} ${it["name"]} ${it["amount"]}" })
        send(d, btnCopy)
        assertEquals(url, a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        send(d, btnWhatsapp)
        next().run { assertEquals("com.whatsapp $url", "$`package` ${getStringExtra(Intent.EXTRA_TEXT)}") }
        send(d, btnPay)
        next().run { assertEquals("${WebActivity::class.java.name} $url Payment",
            "${component!!.className} ${getStringExtra("url")} ${getStringExtra("serviceType")}") }
    }

    private fun jio(amount: String) {
        tapText("JioPG")
        send(top(), btnSubmit, etMobile to "9876500001", etEmail to "r@x.in", etAmount to amount)
    }

    @Test
    fun jioPgOnHomeAndServiceTab() {
        Backend.setState("""{"pgBase":"upi://pay?pa=portal@hdfcbank&tr="}""")
        jio("")
        wait("amount is required")
        jio("99")
        send(wait("Payment Link"), btnPay)
        val i = next()
        assertEquals(listOf(Intent.ACTION_VIEW, "99"), listOf(i.action, sent(i.dataString!!)["amount"]))
        ShadowDialog.getLatestDialog().dismiss()
        send(root, service)
        tapText("Payments")
        Backend.setState("""{"pgMessage":null}""")
        jio("42")
        assertEquals("42", sent(str(wait("Payment Link"), tvUrl))["amount"])
    }

    @Test
    fun moveFundToRemitter() {
        pick(secMoveFund, 0)
        send(top(), btnSubmit)
        wait("Please enter mobile number")
        send(top(), btnSubmit, etMobile to "9811100002")
        val r = wait("Register Remitter")
        assertEquals("9811100002", str(r, etMobile))
        send(r, btnSubmit, etName to "Suresh Rao")
        next().run { assertEquals(listOf(ActivityBenList::class.java.name, "9811100002", "loadwallet", "Remitter registered"),
            listOf(component!!.className, getStringExtra("mobile"), getStringExtra("type"), toast())) }
    }

    @Test
    fun ccFundSettlement() {
        pick(secMoveFund, 1)
        a = Robolectric.buildActivity(CcSettlementActivity::class.java, next()).setup().get()
        send(root, btnVerify, etMobile to "9822200002")
        waitFor { a.findViewById<View>(secRegister).isShown }
        send(root, btnRegister, etName to "Rahul Das")
        waitFor { a.findViewById<Spinner>(spBeneficiary).count == 1 }
        send(root, btnSettle, etAmount to "900")
        wait("Insufficient CC wallet balance")
        send(root, btnSettle, etAmount to "100")
        wait("CC settlement of 100.00 to Rahul Das done")
        assertEquals("700.0", wallet()["ccWallet"])
    }

    private fun settle(bank: Boolean, amount: String, msg: String) {
        send(root, secCommission)
        val d = wait("Commission Settlement")
        if (bank) send(d, rbBank)
        waitFor { !bank || d.findViewById<View>(secBankDetails).isShown }
        send(d, btnContinue, etAmount to amount)
        wait(msg)
    }

    @Test
    fun commissionSettlementAndAddBank() {
        settle(false, "", "Please enter amount")
        settle(false, "500", "Insufficient commission balance")
        settle(false, "50", "Commission of 50.00 moved to main wallet")
        settle(true, "20", "Commission of 20.00 paid out to account 50100012345678")
        assertEquals(listOf(80.25, 2550.5), wallet().let { listOf(it["commissionWallet"], it["mainWallet"]) })
        send(root, secCommission)
        send(wait("Commission Settlement"), imgAddBank)
        send(top(), btnContinue, etAccountNo to "1234567890", etIfsc to "sbin0000999", etName to "Ravi")
        wait("Bank account added")
        send(wait("Commission Settlement"), rbBank)
        val vm = ((a as AppCompatActivity).supportFragmentManager.findFragmentById(container) as HomeFrag).viewModel
        waitFor { vm.userBankRes.value?.map { it.ifsc } == listOf("HDFC0001234", "SBIN0000999") }
    }

    @Test
    fun homeVmWalletPgAndAffiliateCustomers() {
        val vm = HomeVM()
        val got = mutableListOf<String>()
        vm.loadWalletPGRes.observeForever { got += it }
        vm.loadWalletPGError.observeForever { got += "E:$it" }
        vm.customerRes.observeForever { got += "${it.first} ${it.second.size}" }
        for (c in listOf({ vm.loadWalletPG("") }, { vm.loadWalletPG("300") },
            { Backend.setState("""{"pgBase":""}"""); vm.loadWalletPG("300") },
            { vm.getAffiliateCustomer("") }, { vm.getAffiliateCustomer("1") })) got.size.let { n -> c(); waitFor { got.size > n } }
        assertEquals(listOf(false, "300"), listOf(sent(got[0]).has("amount"), sent(got[1])["amount"]))
        assertEquals(listOf("E:Transaction URL not found", "245.50 3", "165.00 2"), got.drop(2))
    }
}
