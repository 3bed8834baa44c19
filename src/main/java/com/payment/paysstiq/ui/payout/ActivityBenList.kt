/*
 * A PlainActivity titled Beneficiaries, with no code of its own.
 */
package com.payment.paysstiq.ui.payout

import com.payment.paysstiq.ui.PlainActivity

class ActivityBenList : PlainActivity("Beneficiaries")
