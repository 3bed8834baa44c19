/*
 * A PlainActivity titled Quick Links, with no code of its own.
 */
package com.payment.paysstiq.ui.quicklink

import com.payment.paysstiq.ui.PlainActivity

class QuickLinkAll : PlainActivity("Quick Links")
