/*
 * Declares a screen whose only setup is passing the title "Repayment" to PlainActivity.
 */
package payment.app.rentpayment

import com.payment.paysstiq.ui.PlainActivity

class RepaymentActivity : PlainActivity("Repayment")
