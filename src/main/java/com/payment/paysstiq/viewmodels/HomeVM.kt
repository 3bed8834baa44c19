/*
 * Runs the home screen's server calls and exposes each result through its own LiveData field. Most
 * methods build a JSONObject body or a query URL and pass it to the postCall, getCall or
 * getCallCustomTag helpers. Their callbacks parse the returned JSONObject, often into model lists
 * with Gson, and post the result to a field. generateJioPgLink instead queues its own Volley
 * request with explicit headers. Some fields are shared: jioPgRes and jioPgError receive both
 * payment-gateway link flows, and fundRequestRes receives both fund-load and wallet-to-wallet
 * replies. getExtraService and getFundBankList fill extraServiceLink and loadWalletQRString before
 * posting their lists.
 */
package com.payment.paysstiq.viewmodels

import androidx.lifecycle.MutableLiveData
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.payment.paysstiq.app.AppController
import com.payment.paysstiq.app.AppPref
import com.payment.paysstiq.base.BaseViewModel
import com.payment.paysstiq.model.AFDepartment
import com.payment.paysstiq.model.AFFCustomer
import com.payment.paysstiq.model.AepsInitiate
import com.payment.paysstiq.model.BaseModel
import com.payment.paysstiq.model.BenListModel
import com.payment.paysstiq.model.ExtraService
import com.payment.paysstiq.model.FundBankModel
import com.payment.paysstiq.model.GiblModel
import com.payment.paysstiq.model.MatmInitModel
import com.payment.paysstiq.model.ServiceModel
import com.payment.paysstiq.model.TransferMode
import com.payment.paysstiq.model.UserBank
import com.payment.paysstiq.model.getbalance.WalletBalanceModel
import com.payment.paysstiq.ui.dmt.ipaydmt.model.IpayDmtGetAgentResponse
import com.payment.paysstiq.util.Print
import com.payment.paysstiq.util.extension.getMessage
import com.payment.paysstiq.util.extension.getStringVal
import com.payment.paysstiq.util.extension.getStringValNA
import com.payment.paysstiq.util.extension.isBlank
import com.payment.paysstiq.util.extension.toObject
import org.json.JSONException
import org.json.JSONObject

/**
 * Every result goes out through postValue, so callbacks may run off the main thread. LiveData
 * keeps only the latest value, so two quick posts to one field can reach observers as one.
 */
class HomeVM : BaseViewModel() {

    val servicesRes: MutableLiveData<List<ServiceModel>> = MutableLiveData()
    val departmentRes: MutableLiveData<List<AFDepartment>> = MutableLiveData()
    val dmtAgentDataRes: MutableLiveData<IpayDmtGetAgentResponse> = MutableLiveData()
    val sliderRes: MutableLiveData<List<String>> = MutableLiveData()

    // ── JioPay results ────────────────────────────────────────────
    val jioPgRes: MutableLiveData<String> = MutableLiveData()           // payment URL
    val loadWalletPGRes: MutableLiveData<String> = MutableLiveData()    // payment URL for wallet loading
    val loadWalletPGError: MutableLiveData<String> = MutableLiveData()  // error message
    /**
     * Written by both generateJioPgLink and generateLoadWalletPG, so an observer cannot tell from
     * the value which flow failed.
     */
    val jioPgError: MutableLiveData<String> = MutableLiveData()         // error message

    // Fund Request
    val fundRequestRes: MutableLiveData<String> = MutableLiveData()

    // Fund banks and transfer modes
    val fundBankRes: MutableLiveData<Pair<List<FundBankModel>, List<TransferMode>>> = MutableLiveData()

    // Affiliate customer
    val customerRes: MutableLiveData<Pair<String, List<AFFCustomer>>> = MutableLiveData()

    /**
     * Each field below is written only by the method named after it, except where a method comment
     * says otherwise.
     */
    val walletBalRes: MutableLiveData<WalletBalanceModel> = MutableLiveData()
    val aepsInitiateRes: MutableLiveData<AepsInitiate> = MutableLiveData()
    val matmInitiateRes: MutableLiveData<MatmInitModel> = MutableLiveData()
    val benListRes: MutableLiveData<BenListModel> = MutableLiveData()
    val ccBenListRes: MutableLiveData<BenListModel> = MutableLiveData()
    val newRemitterRes: MutableLiveData<String> = MutableLiveData()
    val ccNewRemitterRes: MutableLiveData<String> = MutableLiveData()
    val remitterRegisterSuccess: MutableLiveData<BaseModel> = MutableLiveData()
    val ccRemitterRegisterSuccess: MutableLiveData<BaseModel> = MutableLiveData()
    val ccSettlementRes: MutableLiveData<String> = MutableLiveData()
    val commissionSettlementRes: MutableLiveData<String> = MutableLiveData()
    val addUserBankRes: MutableLiveData<String> = MutableLiveData()
    val userBankRes: MutableLiveData<List<UserBank>> = MutableLiveData()
    val giblRes: MutableLiveData<GiblModel> = MutableLiveData()
    val extraServiceRes: MutableLiveData<List<ExtraService>> = MutableLiveData()
    /**
     * Set by getExtraService just before extraServiceRes is posted. It holds the empty string
     * until that call returns.
     */
    var extraServiceLink: String = ""

    /**
     * Set by getFundBankList from qrBaseUrl just before fundBankRes is posted. Reading it before
     * then gives the empty string.
     */
    var loadWalletQRString = ""

    /**
     * Takes the raw data object from the response, stores its JSON text under wallet_balance in
     * AppPref, then posts the same text parsed as WalletBalanceModel. The stored copy and the
     * posted value therefore come from one response.
     */
    fun getBalance() {
        postCall("api/android/user/walletbalancev2", JSONObject()) {
            Print.P("getBalance ======= $it")
            val data = it.getJSONObject("data").toString()
            Print.P("getBalance ======= data $data")
            AppPref.setValue("wallet_balance", data)
            walletBalRes.postValue(data.toObject<WalletBalanceModel>())
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LOAD WALLET PG
    // Endpoint: api/android/cc/transaction
    // type=loadwalletpg, amount only when not empty
    // ─────────────────────────────────────────────────────────────
    @Throws(JSONException::class)
    fun loadWalletPG(amount: String) {
        // Sends only user_id and type when amount is empty. For example, "" gives a body with no
        // amount key, while "500" adds amount "500".
        val obj = JSONObject()
        obj.put("user_id", AppPref.getUserId())
        if(amount.length>0)
        {
            obj.put("amount", amount)
        }
        obj.put("type", "loadwalletpg")

        // A data object without url and a response without data both end in loadWalletPGError.
        // Only the second passes the server's message through getMessage.
        postCall("api/android/cc/transaction", obj) {
            if (it.has("data")) {
                val data = it.getJSONObject("data")
                if (data.has("url")) {
                    loadWalletPGRes.postValue(data.getStringVal("url"))
                } else {
                    loadWalletPGError.postValue("Transaction URL not found")
                }
            } else {
                loadWalletPGError.postValue(it.getMessage())
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // AEPS INITIATE
    // Endpoint: api/android/user/aeps/transaction/initiate
    // ─────────────────────────────────────────────────────────────
    fun aepsInitiate() {
        // user_id travels in the query string, read with AppPref.getValue("user_id"), instead of
        // in a body as in the POST calls.
        val url = "api/android/user/aeps/transaction/initiate?user_id=${AppPref.getValue("user_id")}"
        getCall(
            url
        ) {
            // Expects a data object in the response; org.json's getJSONObject throws JSONException
            // when the key is missing.
            aepsInitiateRes.postValue(it.getJSONObject("data").toString().toObject<AepsInitiate>())
        }
    }

    // ─────────────────────────────────────────────────────────────
    // OTHER SERVICES
    // ─────────────────────────────────────────────────────────────
    fun getSlider() {
        // Base path prefixed to each slider file name from the server.
        val blogImageUrl = "https://images.assets.example/b2b/images/"

        postCall("api/slider", JSONObject()) {
            val rootArr = it.getJSONArray("data")
            val list = ArrayList<String>()
            for (i in 0 until rootArr.length()) {
                val obj = rootArr.getJSONObject(i)
                val value = obj.optString("value")

                // optString gives "" for a missing value, so such entries and blank ones are
                // skipped. For example, values ["a.png", "", "b.png"] post a two-item list.
                if (!value.isNullOrBlank()) {
                    list.add(blogImageUrl + value)
                }
            }
            sliderRes.postValue(list)
        }
    }

    /**
     * Only txnType and amount are sent; no user_id is added here, unlike the other transaction
     * calls.
     */
    fun matmInitiate(txnType: String, amount: String) {
        val obj = JSONObject()
        obj.put("txnType", txnType)
        obj.put("amount", amount)

        postCall("api/android/user/matm/transaction/initiate", obj) {
            matmInitiateRes.postValue(it.getJSONObject("data").toString().toObject<MatmInitModel>())
        }
    }

    fun getDmtAgentData() {
        val obj = JSONObject()
        obj.put("user_id", AppPref.getUserId())
        obj.put("apptoken", AppPref.getToken())

        postCall("api/android/user/ipaydmt/getdata", obj) {
            // The bank list is cached in AppPref as raw JSON text before the response is posted.
            // Readers of ipay_dmt_bank will find it set by the time dmtAgentDataRes is delivered.
            if (it.getJSONObject("data").has("banks")) {
                AppPref.setValue("ipay_dmt_bank", it.getJSONObject("data").getString("banks"))
            }
            // The whole response, not just data, is parsed into IpayDmtGetAgentResponse.
            dmtAgentDataRes.postValue(it.toString().toObject<IpayDmtGetAgentResponse>())
        }
    }

    // ─────────────────────────────────────────────────────────────
    // JioPay payment gateway link
    //
    // Headers : User-Agent: Android, apptoken, user_id
    // Body    : { "user_id": "", "mobile": "", "email": "", "name": "", "amount": "" }
    //
    // Success : { statusCode:"0x0200", status:"SUCCESS", data:{ url: "..." } }
    // Otherwise the response message is posted as error
    // ─────────────────────────────────────────────────────────────
    fun generateJioPgLink(name: String, mobile: String, email: String, amount: String) {
        // Absolute URL, so this request does not go through postCall's relative endpoints.
        val jioPgUrl = "https://login.portal.example/api/android/pg/transaction"

        // Header values are read from AppPref once, when this method is called, and reused if
        // Volley asks for headers again.
        val headers = HashMap<String, String>().apply {
            put("User-Agent", "Android")
            put("apptoken", AppPref.getValue(AppPref.PREF_TOKEN))
            put("user_id", AppPref.getValue(AppPref.PREF_ID))
        }

        val obj = JSONObject()
        obj.put("user_id", AppPref.getUserId())
        obj.put("mobile", mobile)
        obj.put("email", email)
        obj.put("name", name)
        obj.put("amount", amount)

        // Turned back off in both the success and error listeners below, so every outcome clears
        // it.
        loading.value = true

        val listener = Response.Listener<JSONObject> { response ->
            loading.value = false
            try {
                val statusCode = response.getString("statusCode")
                val status     = response.getString("status")
                // "message" is optional; a refusal without it gets the fallback text below.
                val message    = response.optString("message", null)

                // A link is posted only when statusCode is "0x0200" and status is "SUCCESS"
                // together. Any other pair goes to jioPgError.
                if (statusCode == "0x0200" && status == "SUCCESS") {
                    // A success without data.url throws here and is reported through the catch as
                    // a parsing failure.
                    val url = response.getJSONObject("data").getString("url")
                    jioPgRes.postValue(url)
                } else {
                    jioPgError.postValue(message ?: "Failed to generate link")
                }
            } catch (e: Exception) {
                jioPgError.postValue("Parsing Failed: ${e.message}")
            }
        }

        // Covers transport and HTTP failures that Volley reports instead of calling the success
        // listener.
        val errListener = Response.ErrorListener {
            loading.value = false
            jioPgError.postValue("Network Error: ${it.message}")
        }

        val req = object : JsonObjectRequest(
            Request.Method.POST, jioPgUrl, obj, listener, errListener
        ) {
            // Returns a fresh mutable copy of the prepared map each time Volley requests headers.
            override fun getHeaders(): MutableMap<String, String> = headers.toMutableMap()
        }
        // The request is queued with the tag JIO_PG.
        AppController.getInstance().addToRequestQueue(req, "JIO_PG")
    }

    // ─────────────────────────────────────────────────────────────
    // LOAD WALLET VIA JIOPAY PG
    //
    // Endpoint: api/android/user/fund/moveFund
    // Body    : { user_id, mobile, email, name, amount, remark, type: "loadwalletpg" }
    //
    // On success → posts URL to jioPgRes, otherwise error to jioPgError
    // ─────────────────────────────────────────────────────────────
    fun generateLoadWalletPG(name: String, mobile: String, email: String, amount: String, remark: String) {
        // Same body as generateJioPgLink plus remark and type, but sent through postCall to the
        // fund endpoint.
        val obj = JSONObject()
        obj.put("user_id", AppPref.getUserId())
        obj.put("mobile",  mobile)
        obj.put("email",   email)
        obj.put("name",    name)
        obj.put("amount",  amount)
        obj.put("remark",  remark)
        obj.put("type",    "loadwalletpg")

        // Results share jioPgRes and jioPgError with generateJioPgLink, so one observer serves
        // both flows.
        postCall("api/android/user/fund/moveFund", obj) {
            try {
                if (it.has("data")) {
                    val data = it.getJSONObject("data")
                    if (data.has("url")) {
                        jioPgRes.postValue(data.getString("url"))
                    } else {
                        jioPgError.postValue("Transaction URL not found")
                    }
                } else if (it.has("message")) {
                    jioPgError.postValue(it.getString("message"))
                } else {
                    jioPgError.postValue("Failed to generate payment link")
                }
            } catch (e: Exception) {
                jioPgError.postValue("Parsing Failed: ${e.message}")
            }
        }
    }

    /**
     * Get beneficiary list
     * Endpoint: api/android/user/payout/transaction with type=fetchbeneficiary
     */
    fun getBenList(mobile: String) {
        val obj = JSONObject()
        obj.put("mobile", mobile)
        obj.put("type", "fetchbeneficiary")

        postCall("api/android/user/payout/transaction", obj) {
            val data = it.getJSONObject("data")
            val txnStatus = data.getStringVal("txnStatus")
            // A txnStatus of CNF posts the mobile number to newRemitterRes instead of a list. Any
            // other value parses data as BenListModel.
            if (txnStatus == "CNF") {
                newRemitterRes.postValue(mobile)
            } else {
                benListRes.postValue(it.getJSONObject("data").toString().toObject<BenListModel>())
            }
        }
    }

    /**
     * Get CCPay beneficiary list
     * Endpoint: api/android/xdmt/transaction with type=verification
     */
    fun getCCBenList(mobile: String) {
        val obj = JSONObject()
        obj.put("mobile", mobile)
        obj.put("type", "verification")

        postCall("api/android/xdmt/transaction", obj) {
            val data = it.getJSONObject("data")
            val txnStatus = data.getStringVal("txnStatus")
            // Here the status that diverts to ccNewRemitterRes is RNF, not the CNF used by
            // getBenList.
            if (txnStatus == "RNF") {
                ccNewRemitterRes.postValue(mobile)
            } else {
                ccBenListRes.postValue(it.getJSONObject("data").toString().toObject<BenListModel>())
            }
        }
    }

    /**
     * Register remitter, type=registration
     * Endpoint: api/android/user/payout/transaction
     */
    @Throws(JSONException::class)
    fun registerRemitter(obj: JSONObject, mobile: String) {
        // Mutates the caller's JSONObject by adding type, so the passed object keeps that key
        // after the call.
        obj.put("type", "registration")
        postCall("api/android/user/payout/transaction", obj) {
            // The posted BaseModel pairs the mobile number with the server message, whatever the
            // outcome the message reports.
            remitterRegisterSuccess.postValue(BaseModel(mobile, it.getMessage()))
        }
    }

    /**
     * Register CCPay remitter
     * Endpoint: api/android/xdmt/transaction type=registration
     */
    @Throws(JSONException::class)
    fun registerRemitterCCPay(obj: JSONObject, mobile: String) {
        // Same in-place mutation of the caller's object as registerRemitter, but sent to the xdmt
        // endpoint.
        obj.put("type", "registration")
        postCall("api/android/xdmt/transaction", obj) {
            ccRemitterRegisterSuccess.postValue(BaseModel(mobile, it.getMessage()))
        }
    }

    /**
     * Send MATM transaction details to the server; the response is ignored.
     */
    fun updateMatmTxn(param: JSONObject) {
        // The empty callback means no field is updated and no observer is told about the result.
        postCall("api/android/user/matm/transaction/update", param) {}
    }

    /**
     * Send AEPS transaction details to the server; the response is ignored.
     */
    fun updateAepsTxn(param: JSONObject) {
        postCall("api/android/user/aeps/transaction/update", param) {}
    }

    /**
     * Fetch available services from backend servicelist API.
     */
    fun getServices() {
        // The callback also receives a tag and checks it matches SERVICE before parsing. The same
        // pattern is used by getDepartment and getExtraService.
        getCallCustomTag("api/android/user/servicelist", false, false, "SERVICE") { obj, tag ->
            if (tag == "SERVICE") {
                val json = obj.getJSONArray("data")
                // getParameterized builds the runtime type List<ServiceModel> that Gson needs,
                // because generic types are erased at run time.
                val type = TypeToken.getParameterized(List::class.java, ServiceModel::class.java).type
                val services = Gson().fromJson<List<ServiceModel>>(json.toString(), type)
                servicesRes.postValue(services)
            }
        }
    }

    /**
     * Fetch affiliate department list
     */
    fun getDepartment() {
        getCallCustomTag("api/android/user/affiliate/list/department", false, false, "DEPARTMENT") { obj, tag ->
            if (tag == "DEPARTMENT") {
                val json = obj.getJSONArray("data")
                val type = TypeToken.getParameterized(List::class.java, AFDepartment::class.java).type
                val data = Gson().fromJson<List<AFDepartment>>(json.toString(), type)
                departmentRes.postValue(data)
            }
        }
    }

    /**
     * Fetch extra service links and base URL
     */
    fun getExtraService() {
        getCallCustomTag("api/android/user/servicelink/list", false, false, "EXTRA_SERVICE") { obj, tag ->
            if (tag == "EXTRA_SERVICE") {
                val data = obj.getJSONObject("data")
                val json = data.getJSONArray("links")
                val type = TypeToken.getParameterized(List::class.java, ExtraService::class.java).type
                val serviceLink = Gson().fromJson<List<ExtraService>>(json.toString(), type)
                // Assigned before the list is posted, so an observer reading extraServiceLink
                // inside its callback sees this response's base URL.
                extraServiceLink = data.getStringVal("baseUrl")
                extraServiceRes.postValue(serviceLink)
            }
        }
    }

    /**
     * Fetch affiliated customer details, filtered by sellEarnId when id is not blank
     */
    fun getAffiliateCustomer(id: String) {
        // Read from AppPref at call time and placed in the query string.
        val userId = AppPref.getValue("user_id")
        var url = "api/android/user/affiliate/submitDetailList?userId=$userId"
        // For example, id "" gives only userId=…, while id "42" appends &sellEarnId=42.
        if (!id.isBlank()) {
            url += "&sellEarnId=$id"
        }

        getCall(url) {
            val obj = it.getJSONObject("data")
            val json = obj.getJSONArray("customerDetails")
            val type = TypeToken.getParameterized(List::class.java, AFFCustomer::class.java).type
            val data = Gson().fromJson<List<AFFCustomer>>(json.toString(), type)
            // Pairs totalComm as first with the parsed customer list as second.
            customerRes.postValue(Pair(obj.getStringVal("totalComm"), data))
        }
    }

    /**
     * Fetch list of banks & payment modes to load/transfer funds
     * Endpoint: api/android/user/fund/banklist
     */
    fun getFundBankList() {
        // Both arrays, banks and paymodes, must be present in data, or getJSONArray throws before
        // anything is posted.
        postCall("api/android/user/fund/banklist", JSONObject()) {
            val obj = it.getJSONObject("data")
            val json = obj.getJSONArray("banks")
            val type = TypeToken.getParameterized(List::class.java, FundBankModel::class.java).type
            val data = Gson().fromJson<List<FundBankModel>>(json.toString(), type)
            val json1 = obj.getJSONArray("paymodes")
            val type1 = TypeToken.getParameterized(List::class.java, TransferMode::class.java).type
            val modes = Gson().fromJson<List<TransferMode>>(json1.toString(), type1)
            // Assigned before fundBankRes is posted, so observers of the pair can read the QR base
            // URL.
            loadWalletQRString = obj.getStringValNA("qrBaseUrl")
            fundBankRes.postValue(Pair(data, modes))
        }
    }

    /**
     * Submit new fund load request from user
     * Endpoint: api/android/user/fund/loadWallet
     */
    fun addFundLoadFundRequest(obj: JSONObject) {
        // Posts only the server message, to fundRequestRes, which walletToWalletRequest also
        // writes.
        postCall("api/android/user/fund/loadWallet", obj) {
            fundRequestRes.postValue(it.getMessage())
        }
    }

    /**
     * Wallet to Wallet Transfer
     * Endpoint: api/android/user/fund/wallet2wallet
     */
    fun walletToWalletRequest(obj: JSONObject) {
        // Shares fundRequestRes with addFundLoadFundRequest, so the observer sees whichever reply
        // arrives last.
        postCall("api/android/user/fund/wallet2wallet", obj) {
            fundRequestRes.postValue(it.getMessage())
        }
    }

    /**
     * Get User Added Bank List
     * Endpoint: api/android/user/bankaccount/list
     */
    fun getUserBank() {
        // Here data is itself the array, unlike the banklist response, which nests arrays inside
        // an object.
        postCall("api/android/user/bankaccount/list", JSONObject()) {
            val json = it.getJSONArray("data")
            val type = TypeToken.getParameterized(List::class.java, UserBank::class.java).type
            val bank = Gson().fromJson<List<UserBank>>(json.toString(), type)
            userBankRes.postValue(bank)
        }
    }

    /**
     * Request commission settlement
     * Endpoint: api/android/user/fund/moveFund
     */
    fun commissionSettlementRequest(obj: JSONObject) {
        Print.P("Before commissionSettlementRequest ============================== $obj")
        // Also used by generateLoadWalletPG and ccSettlementRequest; the body's type decides the
        // operation.
        postCall("api/android/user/fund/moveFund", obj) {
            Print.P("After commissionSettlementRequest ============================== $it")
            commissionSettlementRes.postValue(it.getMessage())
        }
    }

    /**
     * bankId is put only for mode BANK, using the id of the first UserBank when bank is a list.
     * Otherwise null is put, and org.json drops the key. For example, ("WALLET", "100", list)
     * sends type, mode and amount with no bankId.
     */
    fun commissionSettlement(type: String, amount: String, bank: Any?) = commissionSettlementRequest(
        JSONObject().put("type", "commission").put("mode", type).put("amount", amount)
            .put("bankId", if (type == "BANK") ((bank as? List<*>)?.firstOrNull() as? UserBank)?.id else null)
    )

    /**
     * Same endpoint and flow as commissionSettlementRequest, but the message goes to
     * ccSettlementRes.
     */
    fun ccSettlementRequest(obj: JSONObject) {
        Print.P("Before commissionSettlementRequest ============================== $obj")
        postCall("api/android/user/fund/moveFund", obj) {
            Print.P("After commissionSettlementRequest ============================== $it")
            ccSettlementRes.postValue(it.getMessage())
        }
    }

    /**
     * Add New Bank Account
     * Endpoint: api/android/user/bankaccount/add
     */
    fun addUserBank(obj: JSONObject) {
        // Posts only the server message, whatever the outcome.
        postCall("api/android/user/bankaccount/add", obj) {
            addUserBankRes.postValue(it.getMessage())
        }
    }

    /**
     * Convenience overload that builds the account, ifsc and name body and passes it to the
     * JSONObject version.
     */
    fun addUserBank(account: String, ifsc: String, name: String) =
        addUserBank(JSONObject().put("account", account).put("ifsc", ifsc).put("name", name))

    /**
     * Get GIBL URL
     * Endpoint: api/android/geturl/gibl
     */
    fun gibl() {
        // Sends only user_id. The whole response, not just data, is parsed into GiblModel.
        val obj = JSONObject()
        obj.put("user_id", AppPref.getUserId())
        postCall("api/android/geturl/gibl", obj) {
            Print.P("GIBL ===============================")
            giblRes.postValue(it.toString().toObject<GiblModel>())
        }
    }
}
