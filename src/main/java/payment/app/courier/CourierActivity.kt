/*
 * Declares a screen whose only setup is passing the title "Courier" to PlainActivity.
 */
package payment.app.courier

import com.payment.paysstiq.ui.PlainActivity

class CourierActivity : PlainActivity("Courier")
