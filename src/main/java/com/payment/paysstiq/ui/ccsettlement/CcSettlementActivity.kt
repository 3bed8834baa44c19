/*
 * Drives the settlement through HomeVM LiveData: verifying a mobile asks for its beneficiary list,
 * and the view model answers either with ccNewRemitterRes, which swaps in the register section, or
 * with ccBenListRes, which shows the settle section. Registration ends by requesting the list
 * again, and settling posts one request whose result, like any error, appears in a dialog.
 */
package com.payment.paysstiq.ui.ccsettlement

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.payment.paysstiq.databinding.ActivityCcSettlementBinding
import com.payment.paysstiq.model.BeneficiaryItem
import com.payment.paysstiq.util.extension.getString
import com.payment.paysstiq.util.extension.gone
import com.payment.paysstiq.util.extension.shouldVisible
import com.payment.paysstiq.util.extension.visible
import com.payment.paysstiq.viewmodels.HomeVM
import org.json.JSONObject

/** Move CC-Fund: find or register the remitter, pick a beneficiary, settle an amount to it. */
class CcSettlementActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCcSettlementBinding
    private lateinit var viewModel: HomeVM
    /**
     * Set only by Verify and reused by Register and Settle, so editing the field later without
     * verifying again sends the old number.
     */
    private var mobile = ""
    private var beneficiaries: List<BeneficiaryItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Move CC-Fund"
        binding = ActivityCcSettlementBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[HomeVM::class.java]

        viewModel.loading.observe(this) { binding.progressBar.shouldVisible(it) }
        viewModel.errorRes.observe(this) { showDialog(it) }
        viewModel.ccNewRemitterRes.observe(this) {
            binding.secSettle.gone()
            binding.secRegister.visible()
        }
        // After registration the list is requested again, which brings up the settle section
        // through ccBenListRes.
        viewModel.ccRemitterRegisterSuccess.observe(this) {
            toast(it.message)
            binding.secRegister.gone()
            viewModel.getCCBenList(it.status)
        }
        viewModel.ccBenListRes.observe(this) { res ->
            beneficiaries = res.beneficiaries.orEmpty()
            binding.secRegister.gone()
            binding.secSettle.visible()
            // Spinner labels come from the same list in the same order, so a spinner index is also
            // a beneficiaries index; a beneficiary named A at bank B with account 123 reads "A - B
            // 123", and null fields print as null.
            binding.spBeneficiary.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                beneficiaries.map { "${it.name} - ${it.bankName} ${it.account}" })
            if (beneficiaries.isEmpty()) toast("No beneficiary found")
        }
        viewModel.ccSettlementRes.observe(this) { showDialog(it) }

        binding.btnVerify.setOnClickListener {
            mobile = binding.etMobile.getString()
            if (mobile.isEmpty()) toast("Please enter mobile number")
            else viewModel.getCCBenList(mobile)
        }
        binding.btnRegister.setOnClickListener {
            val name = binding.etName.getString()
            if (name.isEmpty()) toast("Please enter name")
            else viewModel.registerRemitterCCPay(JSONObject().put("mobile", mobile).put("name", name), mobile)
        }
        binding.btnSettle.setOnClickListener {
            // With no beneficiaries the spinner has no selection, getOrNull returns null, and the
            // user is asked to pick one.
            val beneficiary = beneficiaries.getOrNull(binding.spBeneficiary.selectedItemPosition)
            val amount = binding.etAmount.getString()
            when {
                beneficiary == null -> toast("Please select a beneficiary")
                // The amount is sent as the trimmed text that was typed.
                amount.isEmpty() -> toast("Please enter amount")
                else -> viewModel.ccSettlementRequest(
                    JSONObject().put("type", "ccsettlement").put("mobile", mobile)
                        .put("beneficiaryId", beneficiary.id).put("amount", amount)
                )
            }
        }
    }

    private fun toast(msg: String?) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun showDialog(msg: String?) {
        AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show()
    }
}
