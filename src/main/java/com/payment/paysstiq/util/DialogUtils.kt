/*
 * Builds a blocking subscription dialog that lists each plan's title and description, using fixed
 * text when the given title or message is blank.
 */
package com.payment.paysstiq.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.payment.paysstiq.databinding.DialogSubscriptionBinding
import com.payment.paysstiq.databinding.ItemSubPlanBinding
import com.payment.paysstiq.model.getbalance.SubInfoModel

class DialogUtils {
    /** The subscription is a purchase: the dialog cannot be dismissed, its only button closes the screen. */
    fun subscriptionDialog(activity: Activity, title: String, msg: String, list: ArrayList<SubInfoModel>) {
        val binding = DialogSubscriptionBinding.inflate(activity.layoutInflater)
        // ifBlank also catches whitespace-only input, so a title of "  " shows the default.
        binding.tvTitle.text = title.ifBlank { "Subscription Required" }
        binding.tvMessage.text = msg.ifBlank { "Your subscription is not active. Purchase one of these plans to continue." }
        // Rows are added straight into llPlans, one per plan; an empty list shows only the title,
        // message and close button.
        list.forEach {
            val row = ItemSubPlanBinding.inflate(activity.layoutInflater, binding.llPlans, true)
            row.tvPlanTitle.text = it.titie
            row.tvPlanDesc.text = it.descs
        }
        val dialog = AlertDialog.Builder(activity).setView(binding.root).setCancelable(false).create()
        binding.btnClose.setOnClickListener {
            dialog.dismiss()
            activity.finish()
        }
        dialog.show()
    }
}
