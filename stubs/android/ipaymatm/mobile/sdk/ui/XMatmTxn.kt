// Stand-in for the micro-ATM card reader SDK's transaction screen (a device).
package ipaymatm.mobile.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale
import kotlin.random.Random

class XMatmTxn : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getStringExtra("txnType") ?: "BE"
        val amount = if (type == "BE") "0" else intent.getStringExtra("amount") ?: "0"
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        layout.addView(TextView(this).apply { text = "Micro ATM $type  ₹ $amount\nInsert or tap the card" })
        layout.addView(Button(this).apply {
            text = "Read Card"
            // Read Card always finishes with status 00 and made-up card, RRN and balance values
            // without touching any device, whereas a real card reader reports what the card and
            // bank return.
            setOnClickListener { finishWith(RESULT_OK, "00", "Transaction Successful", txnData(type, amount)) }
        })
        setContentView(layout)
    }

    private fun txnData(type: String, amount: String): String {
        val mobile = intent.getStringExtra("mobile") ?: ""
        val balance = 10000.0 - (amount.toDoubleOrNull() ?: 0.0)
        return JSONObject()
            .put("clientRefId", intent.getStringExtra("clientRefId"))
            .put("txnType", type)
            .put("txnAmount", amount)
            .put("transType", type)
            .put("merchantCode", intent.getStringExtra("merchantCode"))
            .put("mobile", mobile)
            .put("cardNumber", "XXXX XXXX XXXX " + mobile.takeLast(4).padStart(4, '0'))
            .put("rrn", (1..12).joinToString("") { Random.nextInt(10).toString() })
            .put("balance", String.format(Locale.US, "%.2f", balance))
            .toString()
    }

    private fun finishWith(code: Int, status: String, message: String, data: String) {
        setResult(code, Intent().putExtra("status", status).putExtra("message", message).putExtra("data", data))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = finishWith(RESULT_CANCELED, "002", "Back Pressed.", "")
}
