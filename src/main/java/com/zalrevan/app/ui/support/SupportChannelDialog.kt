/*
 * Lists the ways to reach support: a WhatsApp chat (through SupportContact.open) and the account
 * screen, where the plan and the sign-in are handled.
 */
package com.zalrevan.app.ui.support

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.SupportContact

object SupportChannelDialog {
    fun show(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Suporte")
            .setItems(arrayOf("Falar no WhatsApp", "Minha conta")) { _, which ->
                if (which == 0) SupportContact.open(activity)
                else SafeActivityLauncher.launch(activity, Intent(activity, ProfileActivity::class.java), "support_profile_launch")
            }
            .setNegativeButton("Fechar", null)
            .show()
    }
}
