/*
 * A PlainActivity titled DMT, with no code of its own.
 */
package com.payment.paysstiq.ui.paysprintdmt.onboarding

import com.payment.paysstiq.ui.PlainActivity

class ConDmtActivity : PlainActivity("DMT")
