/*
 * Holds one process-wide list of subscription plans, empty until filled.
 */
package com.payment.paysstiq.app

import com.payment.paysstiq.model.getbalance.SubInfoModel

object Constents {
    val subInfoList: ArrayList<SubInfoModel> = ArrayList()
}
