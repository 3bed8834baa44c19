/*
 * Declares a screen whose only setup is passing the title "Credit Card" to PlainActivity.
 */
package payment.app.creditcard

import com.payment.paysstiq.ui.PlainActivity

class CreditCardActivity : PlainActivity("Credit Card")
