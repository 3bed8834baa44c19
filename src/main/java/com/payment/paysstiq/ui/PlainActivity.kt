/*
 * Subclasses pass only a title; onCreate builds one padded TextView with the title on the first
 * line and each extra on a line below it.
 */
package com.payment.paysstiq.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** A screen of the larger program that the app only opens: its title and the extras it got. */
open class PlainActivity(private val screenTitle: String) : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = screenTitle
        val extras = intent.extras
        // Keys are sorted so the lines keep one order: extras title=Foo and depId=5 print depId:
        // 5, then title: Foo.
        val lines = extras?.keySet()?.sorted()?.map { "$it: ${extras.get(it)}" }.orEmpty()
        setContentView(TextView(this).apply {
            text = (listOf(screenTitle) + lines).joinToString("\n")
            setPadding(48, 48, 48, 48)
        })
    }
}
