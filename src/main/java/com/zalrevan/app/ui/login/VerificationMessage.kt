/*
 * Texts for the sign-up verification step: what was sent, and through which channel, and which
 * error codes mean the user must first open the verification channel (send VERIFICAR) before a
 * code can be delivered.
 */
package com.zalrevan.app.ui.login

import com.zalrevan.app.data.CustomerRegistrationResult

object VerificationMessage {
    // Codes for a phone that never talked to the verification channel, so no code can reach it.
    private val channelCodes = setOf(
        "verification_channel_required",
        "verification_optin_required",
        "whatsapp_optin_required",
    )

    fun sent(result: CustomerRegistrationResult): String {
        val channel = when (result.verificationChannel?.lowercase()) {
            "sms" -> "SMS"
            "email" -> "e-mail"
            "telegram" -> "Telegram"
            else -> "WhatsApp"
        }
        return if (result.verificationDeliveryPending) {
            "Seu código está a caminho pelo $channel. Se não chegar em alguns minutos, toque em Reenviar código."
        } else {
            "Enviamos um código de 6 dígitos pelo $channel. Digite-o abaixo para confirmar."
        }
    }

    fun needsChannel(code: String): Boolean = code in channelCodes
}
