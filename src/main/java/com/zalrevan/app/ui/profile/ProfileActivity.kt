/*
 * The account screen that the profile tab and the drawer's settings button open. It shows the
 * stored customer account (or the streaming user when only that is stored), opens plans and the
 * support channels, and signs out: the customer API logout, both session stores cleared, and the
 * sign-in screen as a new task.
 */
package com.zalrevan.app.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.ui.login.LoginActivity
import com.zalrevan.app.ui.support.SupportChannelDialog
import com.zalrevan.app.util.SharedNavigation
import com.zalrevan.app.util.TvActivity
import kotlinx.coroutines.launch

class ProfileActivity : TvActivity() {
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    private val sessionStore by lazy { SessionStore(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        findViewById<Button>(R.id.profilePlans).setOnClickListener {
            startActivity(Intent(this, PlansActivity::class.java))
        }
        findViewById<Button>(R.id.profileSupport).setOnClickListener { SupportChannelDialog.show(this) }
        findViewById<Button>(R.id.profileSignOut).setOnClickListener { signOut(it as Button) }
        SharedNavigation.attach(this, R.id.nav_profile)
    }

    override fun onResume() {
        super.onResume()
        val session = customerStore.restore()
        findViewById<TextView>(R.id.profileName).text = session?.name
            ?: sessionStore.get()?.let { "Acesso: ${it.username}" }
            ?: "Nenhuma conta conectada"
        findViewById<TextView>(R.id.profileDetails).text =
            listOfNotNull(session?.email, session?.phone?.let { "+$it" }).joinToString("\n")
    }

    private fun signOut(button: Button) {
        button.isEnabled = false
        lifecycleScope.launch {
            // logout never throws, so the local sign-out always follows.
            customerStore.token()?.let { CustomerApiGateway.logout(it) }
            customerStore.clear()
            sessionStore.clear()
            startActivity(
                Intent(this@ProfileActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
        }
    }
}
