/*
 * Hosts the bottom navigation and swaps the matching fragment into the container; other code calls
 * selectFragment to jump to a tab at a given list position, while plain tab taps always open
 * position 0.
 */
package com.payment.paysstiq.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.payment.paysstiq.R
import com.payment.paysstiq.databinding.ActivityMainBinding
import com.payment.paysstiq.ui.fragment.AffiliateFrag
import com.payment.paysstiq.ui.fragment.HomeFrag
import com.payment.paysstiq.ui.fragment.ServiceFrag

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private var isSelecting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNav.setOnItemSelectedListener {
            // A tab picked by selectFragment already shows its fragment at the asked position.
            if (!isSelecting) showFragment(it.itemId, 0)
            true
        }
        // After recreation the fragment manager restores the last fragment, so Home is added only
        // on a fresh start.
        if (savedInstanceState == null) showFragment(R.id.home, 0)
    }

    fun selectFragment(itemId: Int, position: Int, isAffiliate: Boolean = false) {
        // isAffiliate overrides itemId: selectFragment(R.id.home, 2, true) opens AffiliateFrag at
        // position 2.
        val id = if (isAffiliate) R.id.affiliate else itemId
        isSelecting = true
        binding.bottomNav.selectedItemId = id
        isSelecting = false
        showFragment(id, position)
    }

    private fun showFragment(itemId: Int, position: Int) {
        val fragment = when (itemId) {
            R.id.service -> ServiceFrag.newInstance(position)
            R.id.affiliate -> AffiliateFrag.newInstance(position)
            else -> HomeFrag.newInstance()
        }
        // replace discards the previous tab's fragment, so each switch builds a fresh fragment
        // instance.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
