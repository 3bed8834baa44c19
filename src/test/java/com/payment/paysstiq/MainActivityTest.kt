/*
 * Launches the app through Backend.launchHome and compares the home wallet texts with user 101's
 * wallet in Backend's state. The expected strings use Kotlin's Double formatting, so 800 must show
 * as 800.0, and only the main, AEPS and CC balances carry the rupee sign.
 */
package com.payment.paysstiq

import android.widget.TextView
import com.payment.paysstiq.app.AppController
import com.payment.paysstiq.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsHomeWithTheStandInsWalletFigures() {
        val home = Backend.launchHome()
        assertTrue(home is MainActivity)
        assertTrue(home.application is AppController)
        val wallet = Backend.state().getJSONObject("data").getJSONObject("users").getJSONObject("101").getJSONObject("wallet")
        fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
        assertEquals("₹ ${wallet.getDouble("mainWallet")}", text(R.id.tvMainWallet))
        assertEquals("₹ ${wallet.getDouble("aepsBalance")}", text(R.id.tvAepsWallet))
        assertEquals("${wallet.getDouble("commissionWallet")}", text(R.id.tvCommissionWallet))
        assertEquals("${wallet.getDouble("rewardWallet")}", text(R.id.tvReward))
        assertEquals("₹ ${wallet.getString("ccWallet")}", text(R.id.tvTotalCCBal))
        // The total is a fixed expected string with three decimals, not computed from the values
        // above.
        assertEquals("₹ 3700.500", text(R.id.tvTotalBal))
    }
}
