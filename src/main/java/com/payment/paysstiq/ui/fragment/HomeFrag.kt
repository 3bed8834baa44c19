/*
 * Drives the home screen: it shows wallet balances, a service grid, affiliate departments, quick
 * links and an auto-scrolling banner slider, all filled from HomeVM LiveData. Taps open other
 * screens, or dialogs and bottom sheets that call HomeVM in turn. addObservers attaches the result
 * observers and then fires the services, department, extra-service and slider requests. Balances
 * are fetched again on each resume and on pull-to-refresh. The isHomeApiLoading flag decides
 * whether HomeVM's loading signal raises the global loader or is left to the section shimmers.
 * XMatmTxn results return through onActivityResult with request code 5001 and AEPS SDK results
 * through an EventBus subscription; both are reported to HomeVM and may open a receipt.
 */
package com.payment.paysstiq.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.birjuvachhani.locus.observeOnce
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayoutMediator
import com.payment.paysstiq.BuildConfig
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.app.Constents
import com.payment.paysstiq.base.BaseAdapter
import com.payment.paysstiq.base.BaseFragment
import com.payment.paysstiq.databinding.DialogWalletToWalletBinding
import com.payment.paysstiq.databinding.FragmentHomeTwoBinding
import com.payment.paysstiq.databinding.ItemHomeServicesBinding
import com.payment.paysstiq.databinding.ItemHomeServicesChildBinding
import com.payment.paysstiq.databinding.LayoutBottomAddBankBinding
import com.payment.paysstiq.databinding.LayoutBottomCommissionSettleBinding
import com.payment.paysstiq.databinding.LayoutBottomSheetFingMatmBinding
import com.payment.paysstiq.model.AFDepartment
import com.payment.paysstiq.model.AepsInitiate
import com.payment.paysstiq.model.CategoryListItem
import com.payment.paysstiq.model.ExtraService
import com.payment.paysstiq.model.FundBankModel
import com.payment.paysstiq.model.ServiceModel
import com.payment.paysstiq.model.TransferMode
import com.payment.paysstiq.model.getbalance.SubInfoModel
import com.payment.paysstiq.model.getbalance.WalletBalanceModel
import com.payment.paysstiq.ui.ContactUs
import com.payment.paysstiq.ui.MainActivity
import com.payment.paysstiq.ui.affliate.AffiliateProduct
import com.payment.paysstiq.ui.bbps.BbpsProviderList
import com.payment.paysstiq.ui.ccsettlement.CcSettlementActivity
import com.payment.paysstiq.ui.customWebview.WebActivity
import com.payment.paysstiq.ui.dmt.ipaydmt.ui.IpayDmtAgentRegistrationActivity
import com.payment.paysstiq.ui.dmt.ipaydmt.ui.IpayRemitierVerificationActivity
import com.payment.paysstiq.ui.payout.ActivityBenList
import com.payment.paysstiq.ui.paysprintdmt.onboarding.ConDmtActivity
import com.payment.paysstiq.ui.paysprintdmt.onboarding.ConDmtOnbardActivity
import com.payment.paysstiq.ui.quicklink.QuickLinkAll
import com.payment.paysstiq.ui.recharge.ActivityEnterNumber
import com.payment.paysstiq.ui.subscription.isRetailerExpired
import com.payment.paysstiq.ui.webview.GiblWebViewActivity
import com.payment.paysstiq.util.DialogUtils
import com.payment.paysstiq.util.Print
import com.payment.paysstiq.util.extension.isBlank
import com.payment.paysstiq.util.extension.gone
import com.payment.paysstiq.util.extension.visible
import com.payment.paysstiq.util.extension.shouldVisible
import com.payment.paysstiq.util.extension.loadNetworkImage
import com.payment.paysstiq.util.extension.setImgDrawable
import com.payment.paysstiq.util.extension.getString
import com.payment.paysstiq.util.extension.setSafeOnClickListener
import com.payment.paysstiq.util.extension.tryCatchBlock
import com.payment.paysstiq.util.extension.toJson
import com.payment.paysstiq.util.extension.getStringVal
import com.payment.paysstiq.util.extension.openActivity
import com.payment.paysstiq.viewmodels.HomeVM

import welsabex.mobile.sdk.ui.WelsaBexMainActivity
import welsabex.mobile.sdk.util.extensions.aepsSdkCustomTab

import ipaymatm.mobile.sdk.ui.XMatmTxn

import java.io.UnsupportedEncodingException
import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import payment.app.common.cutils.getValue
import payment.app.common.cutils.extension.getValue as getStringValue
import payment.app.common.sharepref.BaseSharePref
import payment.app.courier.CourierActivity
import payment.app.creditcard.CreditCardActivity
import payment.app.lic.LicActivity
import payment.app.moneytransfer.MoneyTransferActivity
import payment.app.rentpayment.RepaymentActivity

class HomeFrag : BaseFragment() {
    private lateinit var binding: FragmentHomeTwoBinding
    /**
     * Transaction type sent to XMatmTxn and used as the fallback transType in the result: "BE"
     * sends amount "0", "CW" sends the entered amount. Being a field, the last choice carries into
     * the next bottom sheet until a radio button is tapped.
     */
    private var matmTxnType = "BE"
    /**
     * Kept as text because it goes straight into the intent extra and the result JSON;
     * onActivityResult uses it when the SDK result has no txnAmount.
     */
    private var matmTxnAmount = "0"
    /**
     * Set from each balance response. While it is null, before the first response or when the
     * server sends none, the condmt service opens onboarding and con_dmt_outlet_id is stored as
     * "none".
     */
    private var outletId : String? = null
    lateinit var viewModel: HomeVM
    private var aepsInitiateModel: AepsInitiate? = null
    /**
     * Reference of the last matm initiate, copied into the result JSON when the SDK returns none.
     */
    private var matmClientRefId = ""
    /**
     * Last notice dialog built; showNoticeIfNeeded checks it so a balance reload does not stack a
     * second notice.
     */
    private var noticeDialog: AlertDialog? = null
    /**
     * Auto-scroll task; it stays null until setupSlider gets a non-empty list, which makes the
     * onResume and onPause calls do nothing.
     */
    private var sliderRunnable: Runnable? = null
    private var sliderPageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Bound to the main looper, so the runnable moves the ViewPager2 on the UI thread.
     */
    private val sliderHandler = Handler(Looper.getMainLooper())

    /**
     * While true, HomeVM's loading signal is ignored because the section shimmers show progress;
     * the AEPS, matm and payout flows set it to false before calling HomeVM so their requests show
     * the blocking loader.
     */
    private var isHomeApiLoading :Boolean = true

    lateinit var dmtPwLauncher: ActivityResultLauncher<Intent>

    /**
     * Refetches balance on every resume, so returning from a transaction screen refreshes the
     * wallet figures, then restarts the slider timer that onPause removed.
     */
    override fun onResume() {
        super.onResume()
        viewModel.getBalance()
        sliderRunnable?.let { sliderHandler.postDelayed(it, 3000) }
    }

    companion object{
        @JvmStatic
        fun newInstance(): HomeFrag {
            return HomeFrag()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult must run before the fragment is started, hence onCreate. OK
        // only logs the response extra, cancel shows an abort dialog, and any other result code is
        // ignored.
        dmtPwLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
           if (result.resultCode == Activity.RESULT_OK) {
                val pwResponse: String? = result.data?.getStringExtra("response")
                Print.P("PW_RESPONSE : $pwResponse")
            }
            else if ( result.resultCode == Activity.RESULT_CANCELED) {
                AlertDialog.Builder(requireActivity()).setMessage("Transaction Aborted").setPositiveButton("OK", null)
                    .show()
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHomeTwoBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before addObservers and before onResume can run, since both read this lateinit
        // field.
        viewModel = ViewModelProvider(this)[HomeVM::class.java]
      binding.tvSAddress.text= AppPref.getValue("address")
       binding.tvSName.text= AppPref.getValue("user_name")
        // Either flag turns is_pluto_enable on; nothing here turns it off, so a value stored
        // earlier stays as it is.
        val isForcePlutoEnable = AppPref.getValueBool("pluto_force_enable", false)
        val isForceEnable = AppPref.getValueBool("pluto_debug_enable", false)
       if (isForceEnable || isForcePlutoEnable)
            BaseSharePref.setValue(requireContext(), "is_pluto_enable", true)

        // Copies user id and token into BaseSharePref so code that reads that store sees the same
        // session as AppPref.
        BaseSharePref.setValue(requireContext(), "user_id", AppPref.getUserId())
        BaseSharePref.setValue(requireContext(), "token", AppPref.getToken())
        // Paired with unregister in onDestroyView: the AEPS SDK screen covers and stops this
        // fragment, and posts its result while it is stopped.
        EventBus.getDefault().register(this)
        addObservers()

        binding.tvTxnReportBtn.setOnClickListener {
            showReportListBottomSheetExt(this)
        }

        binding.rvPayViaCard.setOnClickListener {
            navigateToRepayment("ccpayment")
        }

        binding.secCommission.setOnClickListener {
            commissionWalletSettlementDialog()
        }

        binding.secMoveFund.setOnClickListener {
            selectFundTransferOption()
        }

        binding.secAddFund.setOnClickListener {
            selectAddFundOption()
        }


        // Each emission rebuilds the slider adapter and restarts auto-scroll through setupSlider.
        viewModel.sliderRes.observe(viewLifecycleOwner){sliderList->
            setupSlider(sliderList)
        }

        binding.imgSupport.setOnClickListener {
            openActivity(ContactUs::class.java)
        }

    }


    private fun selectFundTransferOption() {
        // -1 leaves every choice unchecked; the array only records the tap, and the dialog closes
        // as soon as an item is picked.
        val checkedItem = intArrayOf(-1) // Default selected option

        val alertDialog = AlertDialog.Builder(requireActivity())
        alertDialog.setTitle("Fund Transfer")

        val listItems = arrayOf("Move Fund",   "Move CC-Fund")

        alertDialog.setSingleChoiceItems(listItems, checkedItem[0]) { dialog, which ->
            checkedItem[0] = which
            // Index 0 starts the payout flow through openPayoutDialog; index 1 opens the card-fund
            // settlement screen.
            when (which) {
                0 ->{
                    openPayoutDialog()
                }
                1 ->{ startActivity(Intent(requireActivity(), CcSettlementActivity::class.java))}
            }
            dialog.dismiss()
        }

        alertDialog.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val customAlertDialog = alertDialog.create()
        customAlertDialog.show()
    }

    private fun selectAddFundOption() {
        val checkedItem = intArrayOf(-1) // Default selected option
        val alertDialog = AlertDialog.Builder(requireActivity())
        alertDialog.setTitle("Add Fund")
        val listItems = arrayOf("Manual", "Wallet to Wallet", "Payment Gateway")

        alertDialog.setSingleChoiceItems(listItems, checkedItem[0]) { dialog, which ->
            checkedItem[0] = which
            when (which) {
                0 ->{
                    // Manual only requests the bank list; the fund request dialog opens later from
                    // the fundBankRes observer.
                    viewModel.getFundBankList()
                }
                1 ->{
                    openWalletToWalletBottomSheet()
                }
                2 ->{
                    openLoadWalletPGDialog()
                }
                else -> showToast("Coming Soon", 2)
            }
            dialog.dismiss()
        }

        alertDialog.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val customAlertDialog = alertDialog.create()
        customAlertDialog.show()
    }


    private fun setupSlider(images: List<String>) {
        // An empty list hides the whole slider section and returns before any adapter or timer is
        // set.
        if (images.isEmpty()) {
            binding.secSlider.gone()
            return
        }
        binding.secSlider.visible()
        val sliderAdapter = SliderAdapter(images) { }
        binding.vpSlider.adapter = sliderAdapter
        binding.vpSlider.offscreenPageLimit = 3
        binding.vpSlider.isUserInputEnabled = true

        TabLayoutMediator(binding.tabDots, binding.vpSlider) { _, _ -> }.attach()
        // The previous runnable and page callback are removed before new ones are made, so
        // repeated slider responses do not leave two timers or stacked callbacks.
        sliderRunnable?.let { sliderHandler.removeCallbacks(it) }
        sliderPageChangeCallback?.let { binding.vpSlider.unregisterOnPageChangeCallback(it) }

        sliderRunnable = object : Runnable {
            override fun run() {
                val adapter = binding.vpSlider.adapter ?: return
                val itemCount = adapter.itemCount
                if (itemCount > 1) {
                    // Wraps back to the first page: with 3 images and current item 2, (2 + 1) % 3
                    // gives 0. With a single image the task only reschedules itself.
                    val nextItem = (binding.vpSlider.currentItem + 1) % itemCount
                    binding.vpSlider.setCurrentItem(nextItem, true)
                }
                // Reposts itself every 3000 ms until it is removed by onPause, onDestroyView, a
                // drag or a new setupSlider call.
                sliderHandler.postDelayed(this, 3000)
            }
        }
        sliderHandler.postDelayed(sliderRunnable!!, 3000)

        sliderPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                val runnable = sliderRunnable ?: return

                // A drag stops the timer; when the pager settles it waits a full 3000 ms from that
                // moment, so a page the user just swiped to is not replaced at once. SETTLING
                // changes nothing.
                when (state) {
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        sliderHandler.removeCallbacks(runnable)
                        sliderHandler.postDelayed(runnable, 3000)
                    }
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        sliderHandler.removeCallbacks(runnable)
                    }
                }
            }
        }
        binding.vpSlider.registerOnPageChangeCallback(sliderPageChangeCallback!!)

    }

    fun openWalletToWalletBottomSheet() {
        // This binding and the bottomSheet inside the show listener shadow the outer names; here
        // they refer to the dialog's views, not the fragment's.
        val binding = DialogWalletToWalletBinding.inflate(layoutInflater)
        val bottomSheet = BottomSheetDialog(requireContext(), com.payment.paysstiq.R.style.BottomCurvedSheetDialogTheme)
        bottomSheet.setContentView(binding.root)
        bottomSheet.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                // 20 dp in pixels for the side margins: at density 2.0 that is 40 px on each side.
                val px = (20 * resources.displayMetrics.density).toInt()
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(px, 0, px, 0)
                it.layoutParams = params
                it.setBackgroundResource(com.payment.paysstiq.R.drawable.bg_bottom_sheet_round)
            }
        }

        binding.btnClose.setOnClickListener {
            bottomSheet.dismiss()
        }

        binding.btnSubmit.setOnClickListener {
            val mobile = binding.etMobile.text.toString().trim()
            val amount = binding.etAmount.text.toString().trim()
            val remark = binding.etRemark.text.toString().trim()
            val pin    = binding.etTPin.text.toString().trim()

            // Mobile and amount only have to be non-empty after trimming, and the T-PIN must be
            // exactly 4 characters; remark may be empty.
            if (mobile.isEmpty()) {
                showToast("Please enter mobile number", 2)
                return@setOnClickListener
            }
            if (amount.isEmpty()) {
                showToast("Please enter amount", 2)
                return@setOnClickListener
            }
            if (pin.isEmpty() || pin.length != 4) {
                showToast("Please enter valid T-PIN", 2)
                return@setOnClickListener
            }
            val request = JSONObject().apply {
                put("type", "wallet2wallet")
                put("mobile", mobile)
                put("amount", amount)
                put("remark", remark)
                put("pin", pin)
            }
            // The sheet closes before the request, so the outcome is shown by HomeVM's observers
            // rather than inside this sheet.
            bottomSheet.dismiss()
            viewModel.walletToWalletRequest(request)
        }
        bottomSheet.setCancelable(false)
        bottomSheet.show()
    }


    /**
     * Type "1" is the services grid, "3" the quick links, and any other value (callers pass "2")
     * the affiliate list; shimmer and list swap visibility. Hiding any section also ends
     * pull-to-refresh, and the flag follows the latest call, so the first section to finish sets
     * isHomeApiLoading to false.
     */
    private fun showShimmerLoader(show: Boolean,type:String){

        if(!show)binding.secSwipe.isRefreshing=false
        isHomeApiLoading = show
        if (type == "1"){
            binding.secShimmer.shouldVisible(show)
            binding.secShimmer.showShimmer(show)
            binding.rvService.shouldVisible(!show)
        }
        else if (type == "3"){
            binding.secShimmerExtraService.shouldVisible(show)
            binding.secShimmerExtraService.showShimmer(show)
               binding.secServiceLink.rvItems.shouldVisible(!show)

        }
        else{
            binding.secShimmerBooking.shouldVisible(show)
            binding.secShimmerBooking.showShimmer(show)
            binding.rvAfService.shouldVisible(!show)
        }
    }

    private fun addObservers() {
        vmErrorAndValidation(viewModel)
        // The global loader reacts only while isHomeApiLoading is false; during the home section
        // loads the shimmers stand in for it.
        viewModel.loading.observe(viewLifecycleOwner) {
            if (!isHomeApiLoading) {
                if (it) showLoading()
                else hideLoading()

            }
        }

        viewModel.dmtAgentDataRes.observe(viewLifecycleOwner){
            // An empty ipayOutletId sends the agent to registration; otherwise remitter
            // verification opens.
            if(it.data?.agent?.ipayOutletId.getStringValue().isEmpty()){
                openActivity(IpayDmtAgentRegistrationActivity::class.java)
            }
            else{
                openActivity(IpayRemitierVerificationActivity::class.java)
            }
        }

        // Pull-to-refresh reloads the balance, all three sections and the slider; the spinner
        // stops when a section hides its shimmer.
        binding.secSwipe.setOnRefreshListener {
            viewModel.getBalance()
            callServiceAndAffiliate()
        }

        viewModel.jioPgRes.observe(viewLifecycleOwner) {
            showJioPgResultDialog(it)
        }
        viewModel.jioPgError.observe(viewLifecycleOwner) {
            showToast(it, 2)
        }


        // Each list response hides its own shimmer before its adapter is built, so the three
        // sections finish independently.
        viewModel.servicesRes.observe(viewLifecycleOwner) {
            showShimmerLoader(false,"1")
            initServiceList(it)
        }

        viewModel.departmentRes.observe(viewLifecycleOwner) {
            showShimmerLoader(false,"2")
            initAffiliateDepList(it)
        }

        viewModel.extraServiceRes.observe(viewLifecycleOwner) {
            showShimmerLoader(false,"3")
            initExtraServiceList(it)
        }


        viewModel.aepsInitiateRes.observe(viewLifecycleOwner) {
            // Kept so onAepsSdkResponse can attach clientRefId and mobile when the SDK returns no
            // data.
            aepsInitiateModel = it
            val i = Intent(requireActivity(), WelsaBexMainActivity::class.java)
            // The SDK screen is started without a result; its answer comes back through
            // onAepsSdkResponse.
            i.putExtra("mobile", it.mobileNo)
            i.putExtra("appId", it.appId)
            i.putExtra("appSecret", it.appSecret)
            i.putExtra("clientRefId", it.clientRefId)
            startActivity(i)
        }


        viewModel.matmInitiateRes.observe(viewLifecycleOwner) {
            // Request code 5001 links this launch to onActivityResult. txnType and amount come
            // from the fields set in the bottom sheet, not from the response.
            matmClientRefId = "${it.clientRefId}"
              val intent = Intent(requireActivity(), XMatmTxn::class.java)
              intent.putExtra("merchantCode",it.merchantCode)
              intent.putExtra("mobile",it.mobileNo)
              intent.putExtra("appId", it.appId)
              intent.putExtra("appSecret", it.appSecret)
              intent.putExtra("clientRefId", it.clientRefId)
              intent.putExtra("txnType", matmTxnType)
              intent.putExtra("amount", matmTxnAmount)
                @Suppress("DEPRECATION")
                startActivityForResult(intent, 5001)
        }

        viewModel.walletBalRes.observe(viewLifecycleOwner) { walletBal ->
          val balanceModelResponse =  walletBal.data
            var totalBal=0.0
             tryCatchBlock {
                 totalBal = "${balanceModelResponse?.mainWallet}".toDouble() +
                         "${balanceModelResponse?.aepsBalance}".toDouble()
             }
            var totalBalanceValue: Any = 0.0
            // Only a positive sum is formatted. "#.000" keeps three decimals and no forced leading
            // zero: 1234.5 shows "₹ 1234.500" and 0.5 shows "₹ .500", while a zero or negative sum
            // shows "₹ 0.0".
            if(totalBal>0) {
                totalBalanceValue = DecimalFormat("#.000").format(totalBal)
            }
            binding.tvTotalBal.text = "₹ $totalBalanceValue"

            balanceModelResponse?.let {
                binding.tvReward.text = balanceModelResponse.rewardWallet.toString()
                binding.tvCommissionWallet.text = balanceModelResponse.commissionWallet.toString()
                binding.tvAepsWallet.text = "₹ ${balanceModelResponse.aepsBalance}"
                binding.tvMainWallet.text = "₹ ${balanceModelResponse.mainWallet}"
                binding.tvTotalCCBal.text = "₹ ${balanceModelResponse.ccWallet}"
                BaseSharePref.setValue(requireContext(),
                    "cc_pay_balance", binding.tvTotalCCBal.getValue())
                outletId=balanceModelResponse.outletid
            }
        AppPref.setValue("sub_img",walletBal.subimgurl)
           // A null outlet is saved as the text "none" so the key always holds a value.
           if(outletId==null)AppPref.setValue("con_dmt_outlet_id","none")
            else AppPref.setValue("con_dmt_outlet_id",outletId)

            Print.P("Ekyc Status ==> ${walletBal.ekyc_status} and ${walletBal.kyc_status}")

            AppPref.setValue("ekyc_status", walletBal.ekyc_status)
            AppPref.setValue("kyc_status", walletBal.kyc_status)

            // Subscription state is stored before the payment URL and the notice are handled.
            checkSubscription(walletBal)
            // A non-empty subscription URL opens the payment web screen on each balance response
            // that carries one.
            walletBal.subsUlr?.let {
                if (it.isNotEmpty()) checkSubUrl(it)
            }
            
            // The notice comes from the balance data, so it is checked again after each balance
            // reload.
            balanceModelResponse?.notice?.let { notice ->
                showNoticeIfNeeded(notice)
            }
        }

        // A new remitter reopens the payout dialog in info mode with the message. After
        // registration succeeds the beneficiary list is fetched, and its result opens
        // ActivityBenList with type "loadwallet".
        viewModel.newRemitterRes.observe(viewLifecycleOwner) {
            openPayoutDialog(true, it)
        }

        viewModel.remitterRegisterSuccess.observe(viewLifecycleOwner) {
            showToast(it.message, 1)
            viewModel.getBenList(it.status)
        }

        viewModel.benListRes.observe(viewLifecycleOwner) {
            val i = Intent(requireActivity(), ActivityBenList::class.java)
            i.putExtra("mobile", it.mobile)
            i.putExtra("type", "loadwallet")
            startActivity(i)
        }
        viewModel.fundBankRes.observe(viewLifecycleOwner) {
            loadFundRequestDialog(it)
        }
        viewModel.fundRequestRes.observe(viewLifecycleOwner) {
            showErrorDialog(it, 2)
        }
        viewModel.commissionSettlementRes.observe(viewLifecycleOwner) {
            showErrorDialog(it, 2)
        }

        viewModel.addUserBankRes.observe(viewLifecycleOwner) {
            // The settlement sheet reopens after a bank is added, because imgAddBank closed it.
            showToast(it, 1)
            commissionWalletSettlementDialog()
        }

        viewModel.giblRes.observe(viewLifecycleOwner) {
            Print.P("Gibl Res ===> ${it.data.url}")
            try {
                startActivity(Intent(requireActivity(), GiblWebViewActivity::class.java)
                    .putExtra("url", it.data.url)
                    .putExtra("data", it.data.ret_data))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }

        // Called last, once the observers above are attached, so the first responses find them.
        callServiceAndAffiliate()
    }

    /**
     * Stores the subscription flag, user type and plan JSON, then replaces the shared
     * Constents.subInfoList with this response's plans; a null response leaves that list empty.
     * The expiry check then runs on what was just stored.
     */
    private fun checkSubscription(walletBalance: WalletBalanceModel?){
        AppPref.setValueBool(AppPref.SUBSCRIPTION, walletBalance?.subscription)
        AppPref.setValue(AppPref.USER_TYPE, walletBalance?.userType)
        AppPref.setValue("customer_plan", walletBalance?.custplan.toJson())

        Constents.subInfoList.clear()
        walletBalance?.let { Constents.subInfoList.addAll(it.planDetails) }
        if (isRetailerExpired(requireContext())){
            showSubscriptionDialog(requireActivity() as Activity,Constents.subInfoList)
        }
    }

    private fun showSubscriptionDialog(context: Activity,subInfoList:ArrayList<SubInfoModel>){
        // Shown only in non-debug builds, so debug builds are never stopped by the subscription
        // dialog.
        if (!BuildConfig.DEBUG){
            DialogUtils().subscriptionDialog(context,"","",subInfoList)
        }

    }
    private fun checkSubUrl(paymentUrl: String) {
        val bundle = Bundle()
        val intent = Intent(context, WebActivity::class.java)
        bundle.putString("url", paymentUrl)
        bundle.putString("serviceType", "Subscription Purchase")
        intent.putExtras(bundle)
        requireActivity().startActivity(intent)
    }

    private fun callServiceAndAffiliate() {
        // The flag and all three shimmers are set before any request, so responses arriving in any
        // order each hide only their own section.
        isHomeApiLoading = true

        //  services api call
        showShimmerLoader(true,"1")
        viewModel.getServices()

        //  affiliate api call
        showShimmerLoader(true,"2")
        viewModel.getDepartment()

        //  extra service api call
        showShimmerLoader(true,"3")
        viewModel.getExtraService()

        // The slider has no shimmer; its section stays as it is until sliderRes arrives.
        viewModel.getSlider()
    }

    @SuppressLint("SetTextI18n")
    private fun showJioPgResultDialog(url: String) {
        val dialog = Dialog(requireContext())
        dialog.setContentView(com.payment.paysstiq.R.layout.dialog_jio_pg_success)
        dialog.setCancelable(true)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvUrl = dialog.findViewById<TextView>(com.payment.paysstiq.R.id.tvUrl)
        val btnCopy = dialog.findViewById<View>(com.payment.paysstiq.R.id.btnCopy)
        val btnWhatsapp = dialog.findViewById<View>(com.payment.paysstiq.R.id.btnWhatsapp)
        val btnPay = dialog.findViewById<View>(com.payment.paysstiq.R.id.btnPay)

        tvUrl.text = url

        btnCopy.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Payment Link", url)
            clipboard.setPrimaryClip(clip)
            showToast("Link Copied", 1)
        }

        btnWhatsapp.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, url)
            // setPackage sends the share to that one app instead of showing a chooser.
            intent.setPackage("com.whatsapp")
            startActivity(intent)
        }

        btnPay.setOnClickListener {
            if (url.startsWith("upi://")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                } catch (e: Exception) {
                    showToast("No UPI app found", 2)
                }
            } else {
                val intent = Intent(requireActivity(), WebActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("serviceType", "Payment")
                startActivity(intent)
            }
        }

        dialog.show()
    }

    private fun showNoticeIfNeeded(noticeHtml: String) {
        // Blank or whitespace-only notices never open the dialog, nor does a reload while one shows.
        if (noticeHtml.isNotBlank() && noticeDialog?.isShowing != true) {
            showNoticeDialog(noticeHtml)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showNoticeDialog(noticeHtml: String) {
        val dialogView = layoutInflater.inflate(com.payment.paysstiq.R.layout.dialog_notice, null)
        val tvTitle = dialogView.findViewById<TextView>(com.payment.paysstiq.R.id.tvTitle)
        val tvNotice = dialogView.findViewById<TextView>(com.payment.paysstiq.R.id.tvNotice)
        val btnClose = dialogView.findViewById<Button>(com.payment.paysstiq.R.id.btnClose)

        tvTitle.text = "Necessary Notice ( आवश्यक सूचना )"

        // FROM_HTML_MODE_LEGACY renders the server HTML, and LinkMovementMethod makes its links
        // tappable inside the TextView.
        tvNotice.text = Html.fromHtml(noticeHtml, Html.FROM_HTML_MODE_LEGACY)
        tvNotice.movementMethod = LinkMovementMethod.getInstance()


        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(true)
            .create().also { noticeDialog = it }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // The width is applied after show(), once the dialog window holds its content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun initServiceList(serviceList: List<ServiceModel>) {
        val serviceAdapter = BaseAdapter<ServiceModel>()
        serviceAdapter.setListOfItems(serviceList)
        serviceAdapter.setHolderBinding { item, position, binding ->
            (binding as ItemHomeServicesBinding).tvServiceHeader.text = item.serviceName

            // Reset first because bound views are reused between rows; More then shows only above
            // 5 sub-services, so 6 shows it and 5 does not.
            binding.tvServiceMore.gone()
            // A null or empty list still gets an empty adapter, so a reused row drops the items of
            // the service it showed before.
            if (item.subService.isNullOrEmpty()) initServiceItemList(
                ArrayList(), binding.rvItems)
            else {
                if (item.subService.size > 5)  binding.tvServiceMore.visible()
                initServiceItemList(item.subService, binding.rvItems)
            }

            // Switches the main screen to the service tab at this row's position; nothing happens
            // if the host is not MainActivity.
            binding.tvServiceMore.setOnClickListener {
                (requireActivity() as? MainActivity)
                    ?.selectFragment(com.payment.paysstiq.R.id.service, position)
            }
        }
        serviceAdapter.setViewHolder { parent ->
            ItemHomeServicesBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        }
        binding.rvService.adapter = serviceAdapter
    }

    private fun initServiceItemList(serviceItemList: List<ServiceModel>, rv: RecyclerView) {
        val serviceItemsAdapter = BaseAdapter<ServiceModel>()
        serviceItemsAdapter.setListOfItems(serviceItemList)
        serviceItemsAdapter.setHolderBinding { item, _, binding ->
            binding as ItemHomeServicesChildBinding
            binding.imgIcon.loadNetworkImage(item.iconUrl)
            binding.tvServiceMore.text = item.serviceName
            // Every tap goes through serviceClickHandler, which checks the active flag before
            // routing.
            binding.root.setOnClickListener { serviceClickHandler(item) }

        }
        serviceItemsAdapter.setViewHolder { parent ->
            ItemHomeServicesChildBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        }
        rv.adapter = serviceItemsAdapter
    }

    private fun initAffiliateDepList(serviceList: List<AFDepartment>) {
        val serviceAdapter = BaseAdapter<AFDepartment>()
        serviceAdapter.setListOfItems(serviceList)
        serviceAdapter.setHolderBinding { item, position, binding ->
            binding as ItemHomeServicesBinding
            binding.tvServiceHeader.text = item.label
            // As with services, an empty adapter is set so a reused row does not keep an earlier
            // department's items.
            if (item.categoryList.isNullOrEmpty())
                initDepartmentItemList(ArrayList(), binding.rvItems)
            else initDepartmentItemList(item.categoryList, binding.rvItems)

            // Opens the affiliate tab at this row's position when the host is MainActivity.
            binding.tvServiceMore.setOnClickListener {
                (requireActivity() as? MainActivity)
                    ?.selectFragment(com.payment.paysstiq.R.id.affiliate, position, true)
            }
        }
        serviceAdapter.setViewHolder { parent ->
            ItemHomeServicesBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        }
        binding.rvAfService.adapter = serviceAdapter
    }

    private fun initExtraServiceList(serviceList: List<ExtraService>) {
        // An empty list hides the quick-link section completely.
        if (serviceList.isEmpty()) {
            binding.secQuickLink.gone()
        } else {
            binding.secQuickLink.visible()
            binding.secServiceLink.tvServiceHeader.text = "Quick Links"

            val rv = binding.secServiceLink.rvItems
            // More shows only above 5 links and opens the full quick-link screen.
            binding.secServiceLink.tvServiceMore.shouldVisible(serviceList.size > 5)
            binding.secServiceLink.tvServiceMore.setOnClickListener {
                val i = Intent(requireActivity(), QuickLinkAll::class.java)
                startActivity(i)
            }
            val serviceAdapter = BaseAdapter<ExtraService>()
            serviceAdapter.setListOfItems(serviceList)
            serviceAdapter.setHolderBinding { item, position, binding ->
                binding as ItemHomeServicesChildBinding
                if (item.image.isBlank()) binding.imgIcon.setImgDrawable(com.payment.paysstiq.R.drawable.ic_browser)
                else {
                    // Image names are joined to HomeVM's extraServiceLink with a slash: base "b"
                    // and image "a.png" give "b/a.png". A blank image uses the browser icon
                    // instead.
                    val url = viewModel.extraServiceLink + "/" + item.image
                    Print.P("url : $url")
                    binding.imgIcon.loadNetworkImage(url)
                }
                binding.tvServiceMore.text = item.title
                binding.root.setOnClickListener {
                    // Items with a blank redirectUrl do nothing when tapped.
                    if (!item.redirectUrl.isBlank()) aepsSdkCustomTab( "${item.redirectUrl}",requireActivity())
                }
            }
            serviceAdapter.setViewHolder { parent ->
                ItemHomeServicesChildBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            }
            rv.adapter = serviceAdapter
        }
    }

    private fun initDepartmentItemList(
        serviceItemList: List<CategoryListItem>,
        rv: RecyclerView
    ) {
        val serviceItemsAdapter = BaseAdapter<CategoryListItem>()
        serviceItemsAdapter.setListOfItems(serviceItemList)
        serviceItemsAdapter.setHolderBinding { listItem, _, binding ->
            binding as ItemHomeServicesChildBinding
            // Icons load from a fixed image host with the item's img appended.
            binding.imgIcon.loadNetworkImage("https://images.incomeowl.in/incomeowl/${listItem.img}")
            binding.tvServiceMore.text = listItem.label

            binding.root.setOnClickListener {
                // Exact, case-sensitive match on the label; only this label stops before the
                // product screen.
                if (listItem.label == "Insurance") {
                    showToast("Under Development", 2)
                } else {
                    val intent = Intent(requireActivity(), AffiliateProduct::class.java)
                    // Label and id go as text extras; a null value becomes the text "null".
                    intent.putExtra("title", "${listItem.label}")
                    intent.putExtra("depId", "${listItem.id}")
                    startActivity(intent)
                }
            }
        }
        serviceItemsAdapter.setViewHolder { parent ->
            ItemHomeServicesChildBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        }
        rv.adapter = serviceItemsAdapter
    }

    /**
     * Pairs with onResume, which posts the runnable again.
     */
    override fun onPause() {
        super.onPause()
        // Remove auto-scroll callback
        sliderRunnable?.let { sliderHandler.removeCallbacks(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stop auto-scroll and detach the page change callback
        sliderRunnable?.let { sliderHandler.removeCallbacks(it) }
        sliderPageChangeCallback?.let { binding.vpSlider.unregisterOnPageChangeCallback(it) }
        EventBus.getDefault().unregister(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Print.P("\n\n################################")
        Print.P("Method onActivityResult called")
        // 5001 is the request code used when launching XMatmTxn. A missing intent or extra counts
        // as empty.
        if (requestCode == 5001) {
            // isShow turns true only when the SDK sent data, and only then can a receipt open.
            var isShow = false
            var obj = JSONObject()
            val status   = data?.getStringExtra("status") ?: ""
            val message  = data?.getStringExtra("message") ?: ""
            // When present, dataRes must be JSON object text, since the JSONObject constructor
            // parses it.
            val  dataRes = data?.getStringExtra("data") ?: ""
            if (dataRes.isNotEmpty()) {
                isShow = true
                obj = JSONObject(dataRes)
            } else {
                showErrorDialog(message, 3)
            }

            // Status and message overwrite any fields of the same name from the SDK; amount, type
            // and reference are added only when missing.
            obj.put("status", status)
            obj.put("message", message)
            if (!obj.has("txnAmount"))obj.put("txnAmount", matmTxnAmount)
            if (!obj.has("transType")) obj.put("transType", matmTxnType)
            if (!obj.has("clientRefId")) obj.put("clientRefId", matmClientRefId)

            // The update runs before the cancel check, so cancelled transactions are reported to
            // HomeVM as well.
            viewModel.updateMatmTxn(obj)
            // A cancel (status "002", or "Back Pressed." in any letter case) shows the cancel
            // dialog instead of a receipt, even when data came back. With no data and no cancel,
            // only the earlier error dialog shows.
            if (status == "002" || message.equals("Back Pressed.", true))
                showErrorDialog("Seems you have cancelled the transaction", 3)
            else if (isShow) openMatmReceiptExt(this, obj,status)
        }
        Print.P("################################\n\n")
    }

    private fun serviceClickHandler(service: ServiceModel) {
        // Routing uses the lowercased slug, so "DMT" and "dmt" lead to the same screen.
        val serviceSlug = service.serviceSlug?.lowercase()
        Print.P("serviceSlug => $serviceSlug")
        when {
            (service.isActive == "active") ->
                when (serviceSlug) {
                    "dmt" ->{
                        val i = Intent(requireActivity(), MoneyTransferActivity::class.java)
                        startActivity(i)
                    }
                   "idmt" -> openIpayDmt()
                    "payout" -> openPayoutDialog()
                    "aeps" -> {
                        // Clears the flag so the AEPS initiate shows the global loader; the SDK
                        // screen opens from the aepsInitiateRes observer.
                        isHomeApiLoading = false
                        viewModel.aepsInitiate()
                    }

                    "microatm" -> fingMatmTxnBottomSheet()
                    "condmt" -> {
                        // No outlet id from the balance response means onboarding; with one, the
                        // transfer screen opens directly.
                        if(outletId == null) {
                            Print.P("condmt ==> null")
                            startActivity(Intent(context, ConDmtOnbardActivity::class.java))
                        }
                        else startActivity(Intent(context, ConDmtActivity::class.java))
                    }
                    "courier" -> {
                        val i = Intent(requireActivity(), CourierActivity::class.java)
                        startActivity(i)
                    }
                    "jiopg" -> openJioPgDialog()
                    "gibl" -> viewModel.gibl()
                    "dth" -> openActivity(ActivityEnterNumber::class.java, "DTH")
                    "mobile" -> openActivity(ActivityEnterNumber::class.java, "MOBILE")
                    "ccpayment" -> navigateToRepayment(service.serviceSlug)
                    "ccloadwallet" -> navigateToRepayment(service.serviceSlug)
                    "creditcard" -> {
                        val i = Intent(requireActivity(), CreditCardActivity::class.java)
                        startActivity(i)
                    }
                    "lic" -> {
                        val i = Intent(requireActivity(), LicActivity::class.java)
                        startActivity(i)
                    }
                    else  -> {
                        // Slugs not listed above are treated as provider categories and passed to
                        // BbpsProviderList; a blank slug only shows a toast.
                        if( service.serviceSlug.isBlank()) showToast("Type is not available", 3)
                        else  openActivity(BbpsProviderList::class.java, service.serviceSlug)
                    }
                }
            else -> {
                val remark = if (service.serviceRemark.isBlank())
                    "Coming Soon" else service.serviceRemark
                showToast(remark, 2)
            }
        }
    }
    private fun navigateToRepayment(serviceSlug: String) {
        val i = Intent(requireActivity(), RepaymentActivity::class.java)
        // Lowercased here, so the home card tile's "ccpayment" and a service slug in any letter
        // case give the same type.
        i.putExtra("type",serviceSlug.lowercase())
        startActivity(i)
    }

    private fun openJioPgDialog() {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        val v = layoutInflater.inflate(com.payment.paysstiq.R.layout.dialog_jio_pg, null)
        dialog.setContentView(v)

        val name = v.findViewById<EditText>(com.payment.paysstiq.R.id.etName)
        val mobile = v.findViewById<EditText>(com.payment.paysstiq.R.id.etMobile)
        val email = v.findViewById<EditText>(com.payment.paysstiq.R.id.etEmail)
        val amount = v.findViewById<EditText>(com.payment.paysstiq.R.id.etAmount)

        name.setText(AppPref.getValue("user_name"))
        name.setSelection(name.text.length)

        v.findViewById<View>(com.payment.paysstiq.R.id.btnSubmit).setOnClickListener {
            dialog.dismiss()
            // Values are passed as typed; the link comes back through jioPgRes, which opens the
            // result dialog, and errors through jioPgError.
            viewModel.generateJioPgLink(
                name.text.toString(),
                mobile.text.toString(),
                email.text.toString(),
                amount.text.toString()
            )
        }

        dialog.show()
    }

    private fun openLoadWalletPGDialog() {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        val v = layoutInflater.inflate(com.payment.paysstiq.R.layout.dialog_pg_request, null)
        dialog.setContentView(v)

        val name = v.findViewById<EditText>(com.payment.paysstiq.R.id.etName)
        val mobile = v.findViewById<EditText>(com.payment.paysstiq.R.id.etMobile)
        val email = v.findViewById<EditText>(com.payment.paysstiq.R.id.etEmail)
        val amount = v.findViewById<EditText>(com.payment.paysstiq.R.id.etAmount)
        val remark = v.findViewById<EditText>(com.payment.paysstiq.R.id.etRemark)

        name.setText(AppPref.getValue("user_name"))
        name.setSelection(name.text.length)
        v.findViewById<androidx.appcompat.widget.Toolbar>(com.payment.paysstiq.R.id.toolbar).setNavigationOnClickListener {
            dialog.dismiss()
        }
        v.findViewById<View>(com.payment.paysstiq.R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        v.findViewById<View>(com.payment.paysstiq.R.id.btnSubmit).setOnClickListener {
            val n = name.text.toString().trim()
            val m = mobile.text.toString().trim()
            val e = email.text.toString().trim()
            val a = amount.text.toString().trim()
            val r = remark.text.toString().trim()

            // Name, mobile, email and amount are required after trimming; remark may be empty.
            if (n.isEmpty() || m.isEmpty() || e.isEmpty() || a.isEmpty()) {
                showToast("Please fill all required fields", 2)
                return@setOnClickListener
            }

            dialog.dismiss()
            viewModel.generateLoadWalletPG(n, m, e, a, r)
        }

        dialog.show()
    }

  private fun openPayoutDialog(isInfoShow:Boolean=false,m:String="") {
        // Clears the flag so payout requests show the global loader.
        isHomeApiLoading = false
        openPayoutDialogExt(this,isInfoShow,m,viewModel)
    }

    // EVENT BUS FOR AEPS SDK RESPONSE

    private fun openIpayDmt(){
       // The answer is handled by the dmtAgentDataRes observer, which picks registration or
       // verification.
       viewModel.getDmtAgentData()
    }
    /**
     * Delivered on the main thread, since this method shows dialogs and opens a receipt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAepsSdkResponse(responseObj: JSONObject) {
        Print.P("###################### AEPS SDK RESULT HomeFragment ############################")
        Print.P("on message received : $responseObj")
        try {
            var data = responseObj
            var isShow = false
            val status = data.getStringVal("status")
            val message = data.getStringVal("message")
            // With data, the nested object is used, and a "nameValuePairs" wrapper is unwrapped
            // when present; the outer status and message are copied in so the update and the
            // receipt carry them.
            if (data.has("data")) {
                data = data.getJSONObject("data")
                if (data.has("nameValuePairs")) data = data.getJSONObject("nameValuePairs")
                data.put("status", status)
                data.put("message", message)
                isShow = true
            } else {
                // With no data, the client reference and mobile come from the stored initiate
                // response. If none was stored, the update is sent without them.
                data.put("clientRefId", aepsInitiateModel?.clientRefId)
                data.put("mobile", aepsInitiateModel?.mobileNo)
                // A "BackPressed" message stays silent; any other message shows as an error
                // dialog.
                if (message != "BackPressed")  showErrorDialog(message,3)
            }
            // Set true so the update request does not raise the global loader.
            isHomeApiLoading = true
            viewModel.updateAepsTxn(data)
            if (isShow) openAepsReceiptExt(this,data,status,message)
        }
        catch (e: Exception){ e.printStackTrace() }

    }


    private fun fingMatmTxnBottomSheet() {
        val binding = LayoutBottomSheetFingMatmBinding.inflate(layoutInflater)
        val bottomSheet = BottomSheetDialog(requireContext(),com.payment.paysstiq.R.style.BottomCurvedSheetDialogTheme)
        bottomSheet.setContentView(binding.root)
        binding.btnCancel.setOnClickListener { bottomSheet.dismiss() }
        binding.radioBE.setOnClickListener {
            matmTxnType = "BE"
            binding.secAmount.gone()
        }
        binding.radioCW.setOnClickListener {
            matmTxnType = "CW"
            binding.secAmount.visible()
        }

        binding.btnContinue.setOnClickListener {

            if (matmTxnType == "BE") {
                // BE always sends "0", whatever the amount field holds.
                matmTxnAmount = "0"
            } else {
                matmTxnAmount = binding.etAmount.getString()
                // Cash withdrawal needs a whole amount of at least 10. For example, "5" and "10.5"
                // are rejected and "10" passes.
                if (matmTxnAmount.isBlank() || (matmTxnAmount.toIntOrNull() ?: 0) < 10) {
                    showToast("Please enter amount", 2)
                    return@setOnClickListener
                }
            }
            bottomSheet.dismiss()
            // Flag cleared so the initiate call shows the global loader; the SDK screen starts
            // from the matmInitiateRes observer.
            isHomeApiLoading = false
            viewModel.matmInitiate(matmTxnType, matmTxnAmount)
        }
        bottomSheet.setCancelable(false)
        bottomSheet.show()
    }

    private fun loadFundRequestDialog(data: Pair<List<FundBankModel>, List<TransferMode>>) {
        // Passes HomeVM's loadWalletQRString and a callback that submits through
        // addFundLoadFundRequest; the answer is shown by the fundRequestRes observer.
        loadFundRequestDialogExt(this, data,viewModel.loadWalletQRString){  viewModel.addFundLoadFundRequest(it) }
    }

    /** Add User Bank */
    @SuppressLint("InflateParams")
    private fun addUserBank() {
        val binding = LayoutBottomAddBankBinding.inflate(layoutInflater)
        val bottomSheet = BottomSheetDialog(requireContext(),com.payment.paysstiq.R.style.BottomCurvedSheetDialogTheme)
        bottomSheet.setContentView(binding.root)
        binding.btnCancel.setOnClickListener { bottomSheet.dismiss() }
        binding.btnContinue.setSafeOnClickListener {
            // The sheet closes before addUserBank; a success reopens the settlement sheet through
            // addUserBankRes.
            bottomSheet.dismiss()
            viewModel.addUserBank(
                binding.etAccountNo.getString(),
                binding.etIfsc.getString(),
                binding.etName.getString()
            )
        }
        bottomSheet.setCancelable(false)
        bottomSheet.show()
    }

    val checkedItem = intArrayOf(-1)


    /** Commission Wallet Settlement Dialog */
    @SuppressLint("SetTextI18n")
    private fun commissionWalletSettlementDialog() {
         // Bank object for a BANK settlement; it stays null until the observeOnce below delivers
         // one.
         var userBanks: Any? = null
        // WALLET by default; the radio buttons switch it between WALLET and BANK.
        var type = "WALLET"
        val binding = LayoutBottomCommissionSettleBinding.inflate(layoutInflater)

        val bottomSheet = BottomSheetDialog(requireContext(),com.payment.paysstiq.R.style.BottomCurvedSheetDialogTheme)
        bottomSheet.setContentView(binding.root)
        binding.btnCancel.setOnClickListener { bottomSheet.dismiss() }

        binding.secBankDetails.gone()
        binding.secBank.gone()

        binding.rbBank.setOnClickListener {
            type = "BANK"
            binding.secBank.visible()
            binding.secBankDetails.gone()
            // Each BANK tap fetches the user bank again and keeps the details hidden until the new
            // result arrives.
            viewModel.getUserBank()
            // Keep the fetched bank for the settlement request
            viewModel.userBankRes.observeOnce { bank ->
                userBanks = bank
                binding.secBankDetails.visible()
            }
        }

        binding.imgAddBank.setOnClickListener {
            // Closed before a bank is added; a fresh settlement sheet opens once addUserBankRes
            // reports success.
            bottomSheet.dismiss()
            addUserBank()
        }

        binding.btnContinue.setSafeOnClickListener {
            val amount = binding.etAmount.getString()
            // Only blankness is checked; the amount goes on as text.
            if (amount.isBlank()) {
                showToast("Please enter amount", 2)
                return@setSafeOnClickListener
            }
            bottomSheet.dismiss()
            // userBanks stays null unless a bank response arrived after choosing BANK.
            viewModel.commissionSettlement(type, amount, userBanks)
        }

        binding.rbWallet.setOnClickListener {
            type = "WALLET"
            binding.secBank.gone()
        }

        bottomSheet.setCancelable(false)
        bottomSheet.show()
    }

}
