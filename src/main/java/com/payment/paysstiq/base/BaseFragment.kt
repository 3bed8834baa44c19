/*
 * Base for fragments that adds toasts, titled message dialogs, a reusable loading dialog and an
 * observer that shows a view model's errors in a dialog.
 */
package com.payment.paysstiq.base

import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    private var loadingDialog: AlertDialog? = null

    fun showToast(msg: String?, type: Int) {
        // Type 3 gives a long toast; every other type gives a short one.
        Toast.makeText(requireContext(), msg, if (type == 3) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun showErrorDialog(msg: String?, type: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle(
                when (type) {
                    1 -> "Success"
                    3 -> "Error"
                    else -> "Alert"
                }
            )
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }

    fun showLoading() {
        // One loading dialog is built per fragment and reused; it cannot be cancelled by the user,
        // so each showLoading needs a matching hideLoading.
        val dialog = loadingDialog ?: AlertDialog.Builder(requireContext())
            .setView(ProgressBar(requireContext()))
            .setCancelable(false)
            .create()
        loadingDialog = dialog
        dialog.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    fun vmErrorAndValidation(vm: BaseViewModel) {
        // Uses the view lifecycle, so call it from onViewCreated or later.
        vm.errorRes.observe(viewLifecycleOwner) { showErrorDialog(it, 3) }
    }
}
