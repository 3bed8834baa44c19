/*
 * A PlainActivity titled Affiliate Products, with no code of its own.
 */
package com.payment.paysstiq.ui.affliate

import com.payment.paysstiq.ui.PlainActivity

class AffiliateProduct : PlainActivity("Affiliate Products")
