/*
 * Handles a customer API call refused with 401: the stored customer session is no longer valid, so
 * it is cleared and the user is sent to sign in again. Other statuses are left to the caller.
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalrevan.app.data.CustomerSessionStore

object CustomerSessionRecovery {
    fun recover(activity: AppCompatActivity, status: Int, token: String?): Boolean {
        if (status != 401) return false
        // A session saved meanwhile under another token (a new sign-in) is kept.
        val store = CustomerSessionStore(activity)
        if (token == null || store.token() == token) store.clear()
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, "Sua sessão expirou. Entre novamente na sua conta.", Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(activity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            activity.finish()
        }
        return true
    }
}
