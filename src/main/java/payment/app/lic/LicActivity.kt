/*
 * Declares a screen whose only setup is passing the title "LIC" to PlainActivity.
 */
package payment.app.lic

import com.payment.paysstiq.ui.PlainActivity

class LicActivity : PlainActivity("LIC")
