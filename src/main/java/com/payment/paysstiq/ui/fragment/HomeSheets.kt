/*
 * Dialog and sheet builders that the home screens call with their fragment: a bottom sheet of
 * report links opened in WebActivity, a payout dialog that either looks up or registers a remitter
 * through HomeVM, AEPS and Micro ATM receipts built from any JSON response, and a fund request
 * dialog that returns its form as JSON. The dialogs report back only through the view model or the
 * onSubmit callback.
 */
package com.payment.paysstiq.ui.fragment

import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.payment.paysstiq.BuildConfig
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.base.BaseFragment
import com.payment.paysstiq.databinding.DialogFundRequestBinding
import com.payment.paysstiq.databinding.DialogPayoutBinding
import com.payment.paysstiq.databinding.DialogReceiptBinding
import com.payment.paysstiq.databinding.ItemReceiptRowBinding
import com.payment.paysstiq.model.FundBankModel
import com.payment.paysstiq.model.TransferMode
import com.payment.paysstiq.ui.customWebview.WebActivity
import com.payment.paysstiq.util.extension.getString
import com.payment.paysstiq.util.extension.getStringVal
import com.payment.paysstiq.util.extension.visible
import com.payment.paysstiq.viewmodels.HomeVM
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each pair is a row label and the report path segment used in the url built below.
 */
private val reportKinds = listOf(
    "Fund Request" to "fundrequest",
    "Wallet Transfer" to "wallet2wallet",
    "Settlement" to "settlement",
    "AEPS" to "aeps",
    "Micro ATM" to "matm"
)

fun showReportListBottomSheetExt(fragment: Fragment) {
    val context = fragment.requireContext()
    val sheet = BottomSheetDialog(context)
    val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // Inflating with the list as parent gives the row the list's layout params; attachToRoot is
    // false, so the row is added by hand, and the layout's root is a TextView.
    fun row(text: String) = (fragment.layoutInflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView)
        .also { it.text = text; list.addView(it) }
    // The heading row gets no click listener.
    row("Transaction Reports").setTypeface(null, android.graphics.Typeface.BOLD)
    reportKinds.forEach { (name, kind) ->
        row(name).setOnClickListener {
            sheet.dismiss()
            // For kind aeps and user id 42 the url is BASE_URL + "report/aeps?user_id=42"; the
            // label becomes the page title through serviceType.
            fragment.startActivity(
                Intent(context, WebActivity::class.java)
                    .putExtra("url", BuildConfig.BASE_URL + "report/" + kind + "?user_id=" + AppPref.getUserId())
                    .putExtra("serviceType", name)
            )
        }
    }
    sheet.setContentView(list)
    sheet.show()
}

/**
 * Both forms of openPayoutDialogExt take the same JVM parameters once the receiver becomes the
 * first one, so this form gets another JVM name; the same holds for the receipt pairs below.
 */
@JvmName("openPayoutDialogExtFor")
fun openPayoutDialogExt(fragment: BaseFragment, isInfoShow: Boolean, mobile: String, vm: HomeVM) =
    fragment.openPayoutDialogExt(isInfoShow, mobile, vm)

fun BaseFragment.openPayoutDialogExt(isInfoShow: Boolean, mobile: String, vm: HomeVM) {
    val binding = DialogPayoutBinding.inflate(layoutInflater)
    val dialog = AlertDialog.Builder(requireContext()).setView(binding.root).create()
    // isInfoShow turns the lookup dialog into remitter registration, with the name field shown and
    // the mobile pre-filled.
    if (isInfoShow) {
        binding.tvTitle.text = "Register Remitter"
        binding.etName.visible()
        binding.etMobile.setText(mobile)
    }
    binding.btnCancel.setOnClickListener { dialog.dismiss() }
    binding.btnSubmit.setOnClickListener {
        val m = binding.etMobile.getString()
        // An empty mobile keeps the dialog open and shows a toast.
        if (m.isEmpty()) {
            showToast("Please enter mobile number", 2)
            return@setOnClickListener
        }
        dialog.dismiss()
        // Results come back through the view model's LiveData, which the calling screen observes.
        if (isInfoShow) vm.registerRemitter(JSONObject().put("mobile", m).put("name", binding.etName.getString()), m)
        else vm.getBenList(m)
    }
    dialog.show()
}

@JvmName("openAepsReceiptExtFor")
fun openAepsReceiptExt(fragment: BaseFragment, data: JSONObject, status: String, message: String) =
    fragment.openAepsReceiptExt(data, status, message)

fun BaseFragment.openAepsReceiptExt(data: JSONObject, status: String, message: String) =
    showReceipt("AEPS Receipt", data, status, message)

@JvmName("openMatmReceiptExtFor")
fun openMatmReceiptExt(fragment: BaseFragment, obj: JSONObject, status: String) =
    fragment.openMatmReceiptExt(obj, status)

/**
 * Micro ATM responses carry their own message, so it is read from the object, while AEPS callers
 * pass theirs in.
 */
fun BaseFragment.openMatmReceiptExt(obj: JSONObject, status: String) =
    showReceipt("Micro ATM Receipt", obj, status, obj.getStringVal("message"))

private fun BaseFragment.showReceipt(title: String, data: JSONObject, status: String, message: String) {
    val binding = DialogReceiptBinding.inflate(layoutInflater)
    binding.tvTitle.text = title
    binding.tvStatus.text = "Status: $status"
    binding.tvMessage.text = message
    fun row(key: String, value: String) = ItemReceiptRowBinding.inflate(layoutInflater, binding.llFields, true)
        .apply { tvKey.text = key; tvValue.text = value }
    // Status and message are already shown in the header, so they get no field row.
    data.keys().forEach { key ->
        if (key == "status" || key == "message") return@forEach
        // A JSON null is held as JSONObject.NULL; isNull turns it into an empty value instead of
        // the text null.
        val value = data.opt(key)
        // An array gets a label row, then one row per element, so {"items":[{"a":"1","b":"2"}]}
        // gives a row for items and then an unlabeled row reading 1  2.
        if (value is JSONArray) {
            row(key, "")
            for (i in 0 until value.length()) {
                val item = value.opt(i)
                row("", if (item is JSONObject) item.keys().asSequence().joinToString("  ") { item.getStringVal(it) } else "$item")
            }
        } else row(key, if (data.isNull(key)) "" else "$value")
    }
    val dialog = AlertDialog.Builder(requireContext()).setView(binding.root).create()
    binding.btnClose.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

fun loadFundRequestDialogExt(
    fragment: BaseFragment,
    data: Pair<List<FundBankModel>, List<TransferMode>>,
    qrString: String,
    onSubmit: (JSONObject) -> Unit
) {
    val (banks, modes) = data
    val context = fragment.requireContext()
    val binding = DialogFundRequestBinding.inflate(fragment.layoutInflater)
    binding.spBank.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, banks.map { "${it.name} - ${it.account}" })
    binding.spMode.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, modes.map { "${it.name}" })
    // NA marks a missing UPI string, the same value getStringValNA returns for a blank field.
    if (qrString != "NA") {
        binding.tvQr.text = "Pay by UPI: $qrString"
        binding.tvQr.visible()
    }
    val dialog = AlertDialog.Builder(context).setView(binding.root).create()
    binding.btnCancel.setOnClickListener { dialog.dismiss() }
    binding.btnSubmit.setOnClickListener {
        val amount = binding.etAmount.getString()
        if (amount.isEmpty()) {
            fragment.showToast("Please enter amount", 2)
            return@setOnClickListener
        }
        dialog.dismiss()
        // Ids are taken by spinner index; with an empty list getOrNull gives null and put drops
        // the key, so no fundBankId is sent.
        onSubmit(
            JSONObject()
                .put("fundBankId", banks.getOrNull(binding.spBank.selectedItemPosition)?.id)
                .put("paymode", modes.getOrNull(binding.spMode.selectedItemPosition)?.id)
                .put("amount", amount)
                .put("refNo", binding.etRefNo.getString())
                .put("remark", binding.etRemark.getString())
        )
    }
    dialog.show()
}
