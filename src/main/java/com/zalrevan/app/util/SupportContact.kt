/*
 * Opens a WhatsApp chat with support, with the message URL-encoded into the link. A toast appears
 * when the launch fails.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.zalrevan.app.R
import com.zalrevan.app.data.DistributionProfile

object SupportContact {
  fun open(context: Activity, message: String = "Olá! Preciso de ajuda com a TV Dark.") {
    val profile = DistributionProfile(context.applicationContext)
    // Keeps only the digits of the configured number before supportPhone builds the number used in
    // the wa.me link.
    val whatsApp = context.getString(R.string.commercial_whatsapp_number).filter(Char::isDigit)
    val uri = "https://wa.me/${profile.supportPhone(whatsApp)}?text=${Uri.encode(message)}"
    if (!SafeActivityLauncher.launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), "support")) {
      Toast.makeText(context, R.string.support_open_error, Toast.LENGTH_LONG).show()
    }
  }
}
