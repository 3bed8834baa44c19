/*
 * A PlainActivity titled BBPS Providers, with no code of its own.
 */
package com.payment.paysstiq.ui.bbps

import com.payment.paysstiq.ui.PlainActivity

class BbpsProviderList : PlainActivity("BBPS Providers")
