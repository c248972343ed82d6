/*
 * Lists the ways to reach support: a WhatsApp chat (through SupportContact.open), answers to common
 * questions shown in place, and the account screen.
 */
package com.zalrevan.app.ui.support

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.SupportContact

object SupportChannelDialog {
    private const val FAQ = "• O vídeo travou? Volte e abra o título de novo; o app escolhe o melhor servidor.\n\n" +
        "• Canal fora do ar? Alguns canais mudam de sinal; tente novamente em alguns minutos.\n\n" +
        "• Plano ou pagamento? Veja sua assinatura em Minha conta ou fale conosco no WhatsApp."

    fun show(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val channels = arrayOf("Falar no WhatsApp", "Dúvidas frequentes", "Minha conta")
        AlertDialog.Builder(activity)
            .setTitle("Suporte")
            .setItems(channels) { _, which ->
                when (which) {
                    0 -> SupportContact.open(activity)
                    1 -> AlertDialog.Builder(activity).setTitle("Dúvidas frequentes").setMessage(FAQ)
                        .setPositiveButton("Entendi", null).show()
                    2 -> SafeActivityLauncher.launch(activity, Intent(activity, ProfileActivity::class.java), "support_profile_launch")
                }
            }
            .setNegativeButton("Fechar", null)
            .show()
    }
}
