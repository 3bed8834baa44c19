// Stand-in for the biometric capture device (fingerprint and face RD service).
package rdservice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kind = if (intent.action?.contains(".face.") == true) "FACE" else "FINGER"
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        layout.addView(TextView(this).apply { text = "$kind capture" })
        layout.addView(Button(this).apply {
            text = "Capture"
            setOnClickListener {
                val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
                val hex = Random.nextBytes(32).joinToString("") { "%02x".format(it) }
                val pid = "<PidData kind=\"$kind\" ts=\"$ts\">${intent.getStringExtra("PID_OPTIONS") ?: ""}" +
                    "<Resp errCode=\"0\" errInfo=\"Capture Success\"/><Data type=\"X\">$hex</Data></PidData>"
                // Always reports errCode 0 with random hex as Data; a real RD service captures
                // from the sensor, returns encrypted data and can fail.
                setResult(RESULT_OK, Intent().putExtra("PID_DATA", pid))
                finish()
            }
        })
        setContentView(layout)
    }
}
