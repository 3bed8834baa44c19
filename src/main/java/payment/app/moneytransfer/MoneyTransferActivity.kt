/*
 * Declares a screen whose only setup is passing the title "Money Transfer" to PlainActivity.
 */
package payment.app.moneytransfer

import com.payment.paysstiq.ui.PlainActivity

class MoneyTransferActivity : PlainActivity("Money Transfer")
