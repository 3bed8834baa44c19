/*
 * Loads a bank list, runs AEPS two-factor and transaction requests, and fetches an initiation
 * model, publishing each outcome on its own MutableLiveData for observers. Every method hands an
 * endpoint and a callback to the inherited request helpers. Callbacks that return data turn the
 * response's data into JSON and then into typed objects with Gson. The transaction methods choose
 * their endpoint from the type argument and send success and failure to separate streams.
 */
package welsabex.mobile.sdk.vm

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import welsabex.mobile.sdk.base.BaseViewModel
import welsabex.mobile.sdk.data.AepsInitiateModel
import welsabex.mobile.sdk.data.BankItem
import welsabex.mobile.sdk.data.IPaySDKBaseModel
import welsabex.mobile.sdk.util.extensions.gSon
import welsabex.mobile.sdk.util.extensions.toJson
import org.json.JSONObject
import java.lang.reflect.Type

class SBMTxnViewModel : BaseViewModel() {


    val bankRes = MutableLiveData<List<BankItem>>()
    val twoFactorAuthRes = MutableLiveData<String>()
    val successTxnRes = MutableLiveData<JSONObject>()
    val aepsInitiateRes = MutableLiveData<AepsInitiateModel>()
    /**
     * Carries the server message together with the invoice the caller passed in.
     */
    val failedTxnRes= MutableLiveData<Pair<String,JSONObject>>()

    fun getBank() {
        apiCallGet("v1/common/bank") {
            val json=toJson(it?.data)
            // Generic arguments are erased at runtime, so the List<BankItem> type is built here
            // for Gson.
            val type= TypeToken.getParameterized(List::class.java,BankItem::class.java).type
            bankRes.postValue(Gson().fromJson<List<BankItem>>(json,type))
        }
    }

    /**
     * Only the exact string "2FA" selects the 2fa endpoint; "2fa" or any other value goes to txn.
     */
    fun doTransaction(type: String,map: Map<String, String>,invoice: JSONObject){
        apiCall(
            "sdk/v1/aeps/${if(type=="2FA"){"2fa"}else{"txn"}}", map, false){
            if(type=="2FA"){
               // A null message is posted as the text "null"; on failure, onError is called and
               // the invoice is not used.
               if(it?.status=="SUCCESS"){twoFactorAuthRes.postValue("${it?.message}")}
                else{onError(it?.message.toString())}
            }
            else{
                if(it?.status=="SUCCESS"){
                    successTxnRes.postValue(JSONObject(toJson(it.data)))
                }
                else{
                    failedTxnRes.postValue(Pair("${it?.message}",invoice))
                }

            }
        }
    }

    /**
     * Differs from doTransaction only in the two-factor path, 2fa/face.
     */
    fun doTransactionFace(type: String,map: Map<String, String>,invoice: JSONObject){
        apiCall(
            "sdk/v1/aeps/${if(type=="2FA"){"2fa/face"}else{"txn"}}", map, false){
            if(type=="2FA"){
               if(it?.status=="SUCCESS"){twoFactorAuthRes.postValue("${it?.message}")}
                else{onError(it?.message.toString())}
            }
            else{
                if(it?.status=="SUCCESS"){
                    successTxnRes.postValue(JSONObject(toJson(it.data)))
                }
                else{
                    failedTxnRes.postValue(Pair("${it?.message}",invoice))
                }

            }
        }
    }

    fun aepsInitiate(userId:String){
        apiCallGet("api/android/user/aeps/transaction/initiate?user_id=$userId",mutableMapOf(),false){
            val json=toJson(it?.data)
            // The anonymous TypeToken subclass captures the non-generic AepsInitiateModel type.
            val type:Type= object :TypeToken<AepsInitiateModel>(){}.type
            val aeps=gSon.fromJson<AepsInitiateModel>(json,type)
            aepsInitiateRes.postValue(aeps)
        }
    }

}
