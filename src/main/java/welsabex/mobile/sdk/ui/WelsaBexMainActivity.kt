/*
 * Runs one AEPS transaction screen: it loads the bank list, captures face or fingerprint data from
 * an external capture app, checks the form and sends the request through SBMTxnViewModel. The
 * first submit goes out as a 2FA call. Once that succeeds, the stored pending request is replayed
 * with its real type. A success or failure result is posted on the default EventBus as a
 * JSONObject, and then the screen finishes.
 */
package welsabex.mobile.sdk.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.payment.paysstiq.R
import com.payment.paysstiq.databinding.ActivityWelsabexMainBinding
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import welsabex.mobile.sdk.base.SdkSession
import welsabex.mobile.sdk.data.BankItem
import welsabex.mobile.sdk.vm.SBMTxnViewModel

class WelsaBexMainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWelsabexMainBinding
    private lateinit var vm: SBMTxnViewModel
    private var banks = listOf<BankItem>()
    private var captureFace = false
    /**
     * Holds the face flag and PID data from the last good capture; it is kept across submits.
     */
    private var pid: Pair<Boolean, String>? = null
    private var authenticated = false
    /**
     * Holds the last submitted request and receipt fields, so they can be replayed once 2FA
     * succeeds.
     */
    private var pending: Pair<Map<String, String>, JSONObject>? = null

    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val data = it.data?.getStringExtra("PID_DATA")
        if (it.resultCode == RESULT_OK && data != null) {
            pid = captureFace to data
            binding.tvCapture.setText(if (captureFace) R.string.wb_face_done else R.string.wb_finger_done)
        } else toast("Capture failed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWelsabexMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.wb_title)
        // The credentials are process-wide, so a new screen replaces the previous screen's values;
        // a missing extra becomes an empty string.
        SdkSession.credentials.clear()
        listOf("mobile", "appId", "appSecret", "clientRefId").forEach { SdkSession.credentials[it] = intent.getStringExtra(it) ?: "" }

        vm = ViewModelProvider(this).get(SBMTxnViewModel::class.java)
        vm.loading.observe(this) { busy(it) }
        vm.error.observe(this) {
            busy(false)
            AlertDialog.Builder(this).setMessage(it).setPositiveButton(android.R.string.ok, null).show()
        }
        vm.bankRes.observe(this) {
            banks = it
            binding.spBank.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, it.map { b -> "${b.bankName}" })
        }
        vm.twoFactorAuthRes.observe(this) {
            authenticated = true
            // The type is read back from the map, so the replay goes out as CW, MS or BE rather
            // than 2FA.
            pending?.let { (map, invoice) -> vm.doTransaction(map.getValue("txnType"), map, invoice) }
        }
        vm.successTxnRes.observe(this) {
            post(JSONObject().put("status", "SUCCESS").put("message", "Transaction Successful").put("data", it))
        }
        vm.failedTxnRes.observe(this) { post(JSONObject().put("status", "FAILED").put("message", it.first)) }

        binding.rgType.setOnCheckedChangeListener { _, id ->
            binding.etAmount.visibility = if (id == R.id.rbCW) View.VISIBLE else View.GONE
        }
        binding.btnFinger.setOnClickListener { startCapture(false) }
        binding.btnFace.setOnClickListener { startCapture(true) }
        binding.btnSubmit.setOnClickListener { submit() }
        vm.getBank()
    }

    private fun startCapture(face: Boolean) {
        captureFace = face
        // fCount is 0 for face and 1 for fingerprint; otherwise both capture actions get the same
        // options.
        val opts = "<PidOptions ver=\"1.0\"><Opts fCount=\"${if (face) 0 else 1}\" fType=\"2\" format=\"0\" " +
            "pidVer=\"2.0\" timeout=\"10000\" env=\"P\"/></PidOptions>"
        captureLauncher.launch(Intent("in.gov.uidai.rdservice.${if (face) "face" else "fp"}.CAPTURE").putExtra("PID_OPTIONS", opts))
    }

    private fun submit() {
        val aadhaar = binding.etAadhaar.text.toString().trim()
        // Any other checked button, including none at all, counts as BE.
        val type = when (binding.rgType.checkedRadioButtonId) { R.id.rbCW -> "CW"; R.id.rbMS -> "MS"; else -> "BE" }
        val amount = if (type == "CW") binding.etAmount.text.toString().trim() else "0"
        val bank = banks.getOrNull(binding.spBank.selectedItemPosition)
        val capture = pid
        // The checks run in this order and stop at the first failure. For example, a BE submit
        // with an empty Aadhaar field toasts only the Aadhaar message.
        if (bank == null) return toast("Select a bank")
        if (!aadhaar.matches(Regex("\\d{12}"))) return toast("Enter the 12 digit Aadhaar number")
        // Text that is not a number counts as 0.0 and is refused, just like "0" or "-5".
        if (type == "CW" && (amount.toDoubleOrNull() ?: 0.0) <= 0) return toast("Enter the amount")
        if (capture == null) return toast("Capture finger or face first")
        val map = mapOf("aadhaarNo" to aadhaar, "bankIin" to "${bank.iinno}", "txnType" to type, "amount" to amount, "pidData" to capture.second)
        val invoice = JSONObject().put("bankName", bank.bankName).put("aadhaarNo", aadhaar).put("txnType", type).put("amount", amount)
        pending = map to invoice
        busy(true)
        // After a successful 2FA, later submits skip it. Before that, the kind of capture decides
        // between the face and the finger 2FA call.
        when {
            authenticated -> vm.doTransaction(type, map, invoice)
            capture.first -> vm.doTransactionFace("2FA", map, invoice)
            else -> vm.doTransaction("2FA", map, invoice)
        }
    }

    private fun busy(on: Boolean) {
        binding.progress.visibility = if (on) View.VISIBLE else View.GONE
        binding.btnSubmit.isEnabled = !on
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * The result reaches whichever subscribers are registered when it is posted, and the screen
     * then closes.
     */
    private fun post(res: JSONObject) {
        EventBus.getDefault().post(res)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = post(JSONObject().put("status", "FAILED").put("message", "BackPressed"))
}
