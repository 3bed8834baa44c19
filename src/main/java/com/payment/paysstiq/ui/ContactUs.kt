/*
 * Opens as a PlainActivity titled Contact Us, adding nothing of its own.
 */
package com.payment.paysstiq.ui

class ContactUs : PlainActivity("Contact Us")
