/*
 * A PlainActivity titled for agent registration, with no code of its own.
 */
package com.payment.paysstiq.ui.dmt.ipaydmt.ui

import com.payment.paysstiq.ui.PlainActivity

class IpayDmtAgentRegistrationActivity : PlainActivity("iPay DMT Agent Registration")
