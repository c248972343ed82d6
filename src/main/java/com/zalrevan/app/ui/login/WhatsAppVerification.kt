/*
 * Builds the wa.me link that opens WhatsApp with the verification message already typed for the
 * server's number. Anything that cannot form a valid link gives null, which RegisterActivity turns
 * into a message asking for a new confirmation.
 */
package com.zalrevan.app.ui.login

import android.net.Uri

object WhatsAppVerification {
    fun link(phone: String?, message: String?): String? {
        // International numbers have 8 to 15 digits and never start with 0.
        val digits = phone?.filter(Char::isDigit).orEmpty()
        if (digits.length !in 8..15 || digits.startsWith('0')) return null
        val text = message?.trim().orEmpty()
        if (text.isEmpty()) return null
        return "https://wa.me/$digits?text=${Uri.encode(text)}"
    }
}
