/*
 * Shows a side menu of service categories and a grid of the chosen category's sub-services, then
 * routes each tapped sub-service by its slug. A tap either opens a screen directly, opens a dialog
 * or bottom sheet, or asks HomeVM for data whose LiveData observer then opens the next screen.
 * Results from the two SDK flows come back by different routes: AEPS through an EventBus event
 * handled in onEvent, and mATM through onActivityResult with request code 5001. Each result is
 * sent back to the view model and may show a receipt. Fields set by the mATM bottom sheet and by
 * the initiate observers are shared state, later read when those results arrive.
 */
package com.payment.paysstiq.ui.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.payment.paysstiq.R
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.base.BaseAdapter
import com.payment.paysstiq.base.BaseFragment
import com.payment.paysstiq.databinding.ActivityServicesBinding
import com.payment.paysstiq.databinding.ItemHomeServicesChildBinding
import com.payment.paysstiq.databinding.ItemServiceSideMenuBinding
import com.payment.paysstiq.databinding.LayoutBottomSheetFingMatmBinding
import com.payment.paysstiq.model.AepsInitiate
import com.payment.paysstiq.model.ServiceModel
import com.payment.paysstiq.ui.bbps.BbpsProviderList
import com.payment.paysstiq.ui.customWebview.WebActivity
import com.payment.paysstiq.ui.dmt.ipaydmt.ui.IpayDmtAgentRegistrationActivity
import com.payment.paysstiq.ui.dmt.ipaydmt.ui.IpayRemitierVerificationActivity
import com.payment.paysstiq.ui.payout.ActivityBenList
import com.payment.paysstiq.ui.paysprintdmt.onboarding.ConDmtActivity
import com.payment.paysstiq.ui.paysprintdmt.onboarding.ConDmtOnbardActivity
import com.payment.paysstiq.ui.recharge.ActivityEnterNumber
import com.payment.paysstiq.util.Print
import com.payment.paysstiq.util.extension.equalIgnore
import com.payment.paysstiq.util.extension.getStringVal
import com.payment.paysstiq.util.extension.isBlank
import com.payment.paysstiq.util.extension.loadNetworkImage
import com.payment.paysstiq.util.extension.openActivity
import com.payment.paysstiq.util.extension.shouldNotHide
import com.payment.paysstiq.util.extension.shouldVisible
import com.payment.paysstiq.util.extension.textColor
import com.payment.paysstiq.util.extension.viewBinding
import com.payment.paysstiq.util.extension.gone
import com.payment.paysstiq.util.extension.visible
import com.payment.paysstiq.util.extension.getString
import com.payment.paysstiq.viewmodels.HomeVM
import welsabex.mobile.sdk.ui.WelsaBexMainActivity
import ipaymatm.mobile.sdk.ui.XMatmTxn
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import payment.app.common.cutils.extension.getValue
import payment.app.moneytransfer.MoneyTransferActivity
import payment.app.rentpayment.RepaymentActivity
import java.util.Locale

class ServiceFrag : BaseFragment() {
    /**
     * Taken from the "position" argument and used only when the list first loads, to pick the
     * highlighted menu row and the grid shown; later taps change a local copy in initServiceList,
     * not this field.
     */
    private var selectedMenuPosition: Int = 0
    lateinit var binding: ActivityServicesBinding
    /**
     * Set when aepsInitiateRes arrives and read in onEvent only when the SDK result has no "data"
     * object; it stays null if no initiate response reached this instance.
     */
    private var aepsInitiateModel: AepsInitiate? = null
    private lateinit var viewModel: HomeVM
    /**
     * Either "BE" or "CW", set by the bottom sheet radios; it is read when matmInitiateRes arrives
     * and again in onActivityResult as the fallback transType.
     */
    private var matmTxnType = "BE"
    /**
     * Kept as text; forced to "0" for "BE" and used as the fallback txnAmount when the SDK result
     * lacks one.
     */
    private var matmTxnAmount = "0"
    /**
     * Copied from the mATM initiate response so onActivityResult can fill clientRefId when the SDK
     * omits it.
     */
    private var matmClientRefId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt yields 0 when the key is absent, so the first category is the default.
            selectedMenuPosition = it.getInt("position")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ActivityServicesBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model and its LiveData last as long as the
        // fragment, not its activity.
        viewModel = ViewModelProvider(this)[HomeVM::class.java]
        // Paired with unregister in onDestroyView: the AEPS SDK screen covers and stops this
        // fragment, and posts its result while it is stopped.
        EventBus.getDefault().register(this)

        addObservers()
        setUpClicks()
    }

    fun addObservers() {
        vmErrorAndValidation(viewModel)

        // All observers use viewLifecycleOwner, so they detach when the view is destroyed and are
        // added again if the view is recreated.
        viewModel.loading.observe(viewLifecycleOwner) {
            binding.progressBar.shouldVisible(it)
        }

        viewModel.servicesRes.observe(viewLifecycleOwner) {
            initServiceList(it)
        }

        // An empty outlet id means the agent still has to register; otherwise the flow goes
        // straight to remitter verification.
        viewModel.dmtAgentDataRes.observe(viewLifecycleOwner) {
            val ipayOutletId = it.data?.agent?.ipayOutletId
            if (ipayOutletId.getValue().isEmpty()) {
                openActivity(IpayDmtAgentRegistrationActivity::class.java)
            } else {
                openActivity(IpayRemitierVerificationActivity::class.java)
            }
        }

        viewModel.jioPgRes.observe(viewLifecycleOwner) {
            showJioPgResultDialog(it)
        }

        viewModel.jioPgError.observe(viewLifecycleOwner) {
            showToast(it, 2)
        }

        // Reopens the payout dialog, this time with the info flag set and the response text.
        viewModel.newRemitterRes.observe(viewLifecycleOwner) {
            openPayoutDialog(true, it)
        }

        viewModel.remitterRegisterSuccess.observe(viewLifecycleOwner) {
            showToast(it.message, 1)

            // After a successful registration, the response's status field is passed on to load
            // beneficiaries; the list arrives through benListRes below.
            viewModel.getBenList(it.status)
        }

        viewModel.benListRes.observe(viewLifecycleOwner) {
            val i = Intent(requireActivity(), ActivityBenList::class.java)
            i.putExtra("mobile", it.mobile)
            i.putExtra("type", "loadwallet")
            startActivity(i)
        }

        viewModel.aepsInitiateRes.observe(viewLifecycleOwner) {
            // Stored before the SDK screen starts so onEvent can fall back to its client ref id
            // and mobile.
            aepsInitiateModel = it
            val i = Intent(requireActivity(), WelsaBexMainActivity::class.java)
            i.putExtra("mobile", it.mobileNo)
            i.putExtra("appId", it.appId)
            i.putExtra("appSecret", it.appSecret)
            i.putExtra("clientRefId", it.clientRefId)
            startActivity(i)
        }

        // Type and amount come from the fields as they stand when this response arrives, that is,
        // what the bottom sheet last set before calling matmInitiate.
        viewModel.matmInitiateRes.observe(viewLifecycleOwner) {
            matmClientRefId = it.clientRefId.toString()
            val intent = Intent(requireActivity(), XMatmTxn::class.java)
            intent.putExtra("merchantCode", it.merchantCode)
            intent.putExtra("mobile", it.mobileNo)
            intent.putExtra("appId", it.appId)
            intent.putExtra("appSecret", it.appSecret)
            intent.putExtra("clientRefId", it.clientRefId)
            intent.putExtra("txnType", matmTxnType)
            intent.putExtra("amount", matmTxnAmount)
            // The 5001 code is how onActivityResult recognises this SDK's result.
            startActivityForResult(intent, 5001)
        }

        // Called after every observer is attached, so the servicesRes result is observed.
        viewModel.getServices()
    }

    fun setUpClicks() {
    }

    /**
     * Shows the generated payment link with three actions: copy it to the clipboard, share it as
     * plain text to the package set below, or open it in WebActivity.
     */
    private fun showJioPgResultDialog(url: String) {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_jio_pg_success)
        dialog.setCancelable(true)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvUrl = dialog.findViewById<TextView>(R.id.tvUrl)
        val btnCopy = dialog.findViewById<View>(R.id.btnCopy)
        val btnWhatsapp = dialog.findViewById<View>(R.id.btnWhatsapp)
        val btnPay = dialog.findViewById<View>(R.id.btnPay)

        tvUrl.text = url

        btnCopy.setOnClickListener {
            val clipboard = requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("Payment Link", url)
            clipboard.setPrimaryClip(clip)
            showToast("Link Copied", 1)
        }

        btnWhatsapp.setOnClickListener {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_TEXT, url)
            // setPackage limits the share intent to this one app instead of showing a chooser.
            i.setPackage("com.whatsapp")
            startActivity(i)
        }

        btnPay.setOnClickListener {
            val i = Intent(requireActivity(), WebActivity::class.java)
            i.putExtra("url", url)
            i.putExtra("serviceType", "Payment")
            startActivity(i)
        }

        dialog.show()
    }

    private fun serviceClickHandler(service: ServiceModel) {
        // Only the exact lowercase value "active" counts; any other value shows the remark
        // instead.
        if (service.isActive == "active") {
            // Lowercased with Locale.ROOT so "AEPS" matches "aeps"; a null slug falls to the else
            // branch.
            when (service.serviceSlug?.lowercase(Locale.ROOT)) {
                "dmt" -> {
                    val i = Intent(requireActivity(), MoneyTransferActivity::class.java)
                    startActivity(i)
                }

                "aeps" -> {
                    // No screen opens here; the aepsInitiateRes observer launches the SDK once the
                    // response arrives.
                    viewModel.aepsInitiate()
                }

                "payout" -> {
                    openPayoutDialog()
                }

                "microatm" -> {
                    // The sheet collects type and amount first, and its Continue button starts
                    // matmInitiate.
                    fingMicroAtmBottomSheet()
                }

                "jiopg" -> {
                    openJioPgDialog()

                }

                "mobile" -> {
                    openActivity(ActivityEnterNumber::class.java, "MOBILE")
                }

                "dth" -> {
                    openActivity(ActivityEnterNumber::class.java, "DTH")
                }

                "idmt" -> {
                    // Fetches agent data; the dmtAgentDataRes observer chooses registration or
                    // verification.
                    openIpayDmt()
                }

                "ccpayment" -> {
                    val i = Intent(requireActivity(), RepaymentActivity::class.java)
                    startActivity(i)
                }
                "condmt" -> {
                    val con_dmt_outlet_id = AppPref.getValue("con_dmt_outlet_id")
                    // A stored outlet id that is null, empty or "none" in any case sends the user
                    // to onboarding.
                    if (con_dmt_outlet_id.isNullOrEmpty() || con_dmt_outlet_id.equalIgnore("none")) {
                        startActivity(Intent(context, ConDmtOnbardActivity::class.java))
                    } else {
                        startActivity(Intent(context, ConDmtActivity::class.java))
                    }

                }

                else -> {
                    // Any other slug is treated as a bill category and passed to BbpsProviderList
                    // as is.
                    if (service.serviceSlug.isBlank()) showToast(
                        "Type is not viable", 3
                    )
                    else openActivity(BbpsProviderList::class.java, service.serviceSlug)
                }
            }
        } else {
            val remark =
                if (service.serviceRemark.isBlank()) "Under Development" else service.serviceRemark
            showToast(remark, 2)
        }

    }

    private fun openPayoutDialog(
        isInfoShow: Boolean = false, m: String = ""
    ) {
        openPayoutDialogExt(isInfoShow, m, viewModel)
    }

    private fun initServiceList(serviceList: List<ServiceModel>) {
        // A local var captured by every row's binding lambda, so all rows of this adapter share
        // one current selection.
        var selectedPos = selectedMenuPosition
        val serviceAdapter = BaseAdapter<ServiceModel>()
        serviceAdapter.setListOfItems(serviceList)

        serviceAdapter.setHolderBinding { item, p, viewBinding ->

            val rvBinding = viewBinding as ItemServiceSideMenuBinding
            rvBinding.tvProductName.text = item.serviceName
            rvBinding.ivBottomCorner.shouldNotHide(selectedPos == p)
            rvBinding.ivTopCorner.shouldNotHide(selectedPos == p)
            rvBinding.appCompatImageView2.shouldNotHide(selectedPos == p)

            if (selectedPos == p) rvBinding.tvProductName.textColor(R.color.colorPrimary_Deep)
            else rvBinding.tvProductName.textColor(R.color.white)

            // Both the old and the new row are refreshed so the highlight moves; for example, with
            // row 0 selected, tapping row 2 rebinds rows 0 and 2.
            rvBinding.clParentBg.setOnClickListener {
                binding.tvServiceTitle.text = item.serviceName
                serviceAdapter.notifyItemChanged(selectedPos)
                selectedPos = p
                serviceAdapter.notifyItemChanged(selectedPos)

                // A null or empty sub-service list clears the grid with an empty adapter.
                if (item.subService.isNullOrEmpty()) {
                    initServiceItemList(arrayListOf())
                } else {
                    initServiceItemList(item.subService)
                }
            }
        }

        serviceAdapter.setViewHolder {
            it.viewBinding(ItemServiceSideMenuBinding::inflate)
        }
        binding.rvService.adapter = serviceAdapter

        // Requires selectedMenuPosition to be a valid index into serviceList; an empty list or a
        // larger position throws here.
        val list = serviceList[selectedMenuPosition].subService
        // When the starting category has no sub-services, the title and grid are left as they are.
        if (!list.isNullOrEmpty()) {
            binding.tvServiceTitle.text = serviceList[selectedMenuPosition].serviceName
            initServiceItemList(list)
        }
    }

    private fun openIpayDmt() {
        viewModel.getDmtAgentData()
    }

    fun initServiceItemList(serviceItemList: List<ServiceModel>) {
        // Every call builds a new adapter, so the grid is replaced, not appended to.
        val serviceItemsAdapter = BaseAdapter<ServiceModel>()
        serviceItemsAdapter.setListOfItems(serviceItemList)
        serviceItemsAdapter.setHolderBinding { item: ServiceModel, p: Int, viewBinding: ViewBinding ->
            val binding = viewBinding as ItemHomeServicesChildBinding
            binding.imgIcon.loadNetworkImage(item.iconUrl)
            binding.tvServiceMore.text = item.serviceName
            binding.root.setOnClickListener {
                serviceClickHandler(item)
            }
        }
        serviceItemsAdapter.setViewHolder {
            it.viewBinding(ItemHomeServicesChildBinding::inflate)
        }
        binding.rvServiceItems.adapter = serviceItemsAdapter
    }

    companion object {
        @JvmStatic
        fun newInstance(p: Int) = ServiceFrag().apply {
            arguments = Bundle().apply {
                putInt("position", p)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the register in onViewCreated; without it a destroyed view would still receive
        // events.
        EventBus.getDefault().unregister(this)
    }

    // Result of the AEPS SDK, delivered through EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(responseObj: JSONObject) {
        var data = responseObj
        Print.P("###################### AEPS SDK RESULT Service Fragment ############################")
        Print.P("on message received : $data")
        try {
            var isShow = false
            // Status and message are read from the top level first, because data is replaced by
            // the inner object below.
            val status = data.getStringVal("status")
            val message = data.getStringVal("message")

            // For example, {"status":s,"message":m,"data":{"nameValuePairs":{...}}} becomes the
            // inner map with status and message copied into it, and the receipt is shown.
            if (data.has("data")) {
                data = data.getJSONObject("data")
                if (data.has("nameValuePairs")) {
                    data = data.getJSONObject("nameValuePairs")
                }
                data.put("status", status)
                data.put("message", message)
                isShow = true
            } else {
                // Without an initiate response in this instance, the update goes without these refs.
                data.put("clientRefId", aepsInitiateModel?.clientRefId)
                data.put("mobile", aepsInitiateModel?.mobileNo)
                // With no "data" object the message is shown as an error, but the result is still
                // sent on for update below.
                showErrorDialog(message, 3)
            }
            // Runs in both branches, so failed results are reported too.
            viewModel.updateAepsTxn(data)

            if (isShow) {
                openAepsReceiptExt(data, status, message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openJioPgDialog() {
        // A fullscreen dialog holding the link form.
        val dialog = Dialog(requireContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        val v = layoutInflater.inflate(R.layout.dialog_jio_pg, null)
        dialog.setContentView(v)
        val name: EditText = v.findViewById(R.id.etName)
        val mobile: EditText = v.findViewById(R.id.etMobile)
        val email: EditText = v.findViewById(R.id.etEmail)
        val amount: EditText = v.findViewById(R.id.etAmount)

        // The name is prefilled from preferences and the cursor is placed at its end.
        name.setText(AppPref.getValue("user_name"))
        name.setSelection(name.text.length)

        v.findViewById<View>(R.id.btnSubmit).setOnClickListener {
            // The dialog closes before the request, and the fields are passed as typed; the
            // resulting link comes back through jioPgRes.
            dialog.dismiss()
            viewModel.generateJioPgLink(
                name.text.toString(),
                mobile.text.toString(),
                email.text.toString(),
                amount.text.toString()
            )
        }
        dialog.show()
    }

    private fun fingMicroAtmBottomSheet() {
        val dialogBinding = LayoutBottomSheetFingMatmBinding.inflate(layoutInflater)
        val bottomSheet =
            BottomSheetDialog(requireContext(), R.style.BottomCurvedSheetDialogTheme)
        bottomSheet.setContentView(dialogBinding.root)

        dialogBinding.btnCancel.setOnClickListener {
            bottomSheet.dismiss()
        }

        // Balance enquiry hides the amount section; cash withdrawal shows it.
        dialogBinding.radioBE.setOnClickListener {
            matmTxnType = "BE"
            dialogBinding.secAmount.gone()
        }
        dialogBinding.radioCW.setOnClickListener {
            matmTxnType = "CW"
            dialogBinding.secAmount.visible()
        }
        dialogBinding.btnContinue.setOnClickListener {
            if (matmTxnType == "BE") {
                // For balance enquiry the amount is always "0", whatever is in the field.
                matmTxnAmount = "0"
            } else {
                matmTxnAmount = dialogBinding.etAmount.getString()
                // Cash withdrawal needs a whole amount of at least 10: "9" and "10.5" are rejected,
                // "10" passes.
                if (matmTxnAmount.isBlank() || (matmTxnAmount.toIntOrNull() ?: 0) < 10) {
                    // Returning here keeps the sheet open so the amount can be corrected.
                    showToast("Please enter amount", 2); return@setOnClickListener
                }
            }
            bottomSheet.dismiss()
            // The response arrives in matmInitiateRes, which launches the SDK using the type and
            // amount set above.
            viewModel.matmInitiate(matmTxnType, matmTxnAmount)
        }
        bottomSheet.show()
    }

    // Result of the mATM SDK transaction started with request code 5001
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Print.P("\n\n################################")
        Print.P("Method onActivityResult called")
        var obj = JSONObject()
        // Other request codes are only logged.
        if (requestCode == 5001) {
            var isShow = false
            // A missing intent or extra counts as empty.
            var status: String = data?.getStringExtra("status") ?: ""
            var message: String = data?.getStringExtra("message") ?: ""
            var dataString: String = data?.getStringExtra("data") ?: ""
            // A non-empty data extra is parsed as the receipt body; an empty one shows the message
            // as an error and leaves obj empty.
            if (dataString.isNotEmpty()) {
                isShow = true
                obj = JSONObject(dataString)
            } else {
                showErrorDialog(message, 3)
            }
            // Status and message overwrite any keys of the same name in the SDK data.
            obj.put("status", status)
            obj.put("message", message)

            // The SDK's own values win when present; for example, a balance enquiry result without
            // txnAmount gets "0" and transType "BE".
            if (!obj.has("txnAmount")) obj.put("txnAmount", matmTxnAmount)
            if (!obj.has("transType")) obj.put("transType", matmTxnType)

            if (!obj.has("clientRefId")) obj.put("clientRefId", matmClientRefId)
            // Sent before the cancel check, so cancelled transactions are reported too.
            viewModel.updateMatmTxn(obj)

            // Status "002" or the message "Back Pressed." in any case counts as a cancel;
            // otherwise the receipt opens only when data was returned.
            if (status == "002" || (message.equals("Back Pressed.", true))) {
                showErrorDialog(
                    "Seems you have cancelled the transaction, pls try again", 3
                )
            } else {
                if (isShow) openMatmReceiptExt(obj, status)
            }
        }
        Print.P("################################\n\n")
    }

}
