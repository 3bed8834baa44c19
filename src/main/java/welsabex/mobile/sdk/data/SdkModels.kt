/*
 * Holds the Gson-parsed shapes of SDK replies: the common envelope, a bank entry and the initiate
 * data.
 */
package welsabex.mobile.sdk.data

data class IPaySDKBaseModel(val statusCode: String?, val status: String?, val message: String?, val data: Any?)

data class BankItem(val bankName: String?, val iinno: String?)

data class AepsInitiateModel(val mobileNo: String?, val appId: String?, val appSecret: String?, val clientRefId: String?)
