/*
 * A PlainActivity titled for remitter verification, with no code of its own.
 */
package com.payment.paysstiq.ui.dmt.ipaydmt.ui

import com.payment.paysstiq.ui.PlainActivity

class IpayRemitierVerificationActivity : PlainActivity("iPay DMT Remitter Verification")
