/*
 * A PlainActivity titled Recharge, with no code of its own.
 */
package com.payment.paysstiq.ui.recharge

import com.payment.paysstiq.ui.PlainActivity

class ActivityEnterNumber : PlainActivity("Recharge")
