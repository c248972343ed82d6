/*
 * Shows a card and automatic-PIX checkout screen, built in code from JSON passed in the intent,
 * opens its payment URL in a browser, and polls the customer API until the payment is reported
 * paid. onCreate parses the checkout and builds the views, onResume starts a loop that calls
 * verify every four seconds, and onPause cancels that loop. The manual check button also calls
 * verify, and the checking flag stops the two callers from overlapping. Once paid is set, polling
 * ends and both action buttons are hidden.
 */
package com.zalrevan.app.ui.billing

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.data.CardCheckout
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.util.TvActivity

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CardPaymentActivity : TvActivity() {
    private lateinit var status: TextView
    private lateinit var pay: Button
    private lateinit var check: Button
    private var checkout: CardCheckout? = null
    private var planId = 0
    private var polling: Job? = null
    private var checking = false
    private var paid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 40, 32, 32)
            setBackgroundColor(0xFF10091B.toInt())
        }
        setContentView(ScrollView(this).apply { addView(content) })

        addText(content, "Cartão e PIX Automático", 25f)
        // Any failure here, such as a missing extra, bad JSON or a non-object root, leaves
        // checkout null, which disables both buttons and shows the error status.
        checkout = runCatching { CardCheckout.parse(JsonParser.parseString(intent.getStringExtra("checkout").orEmpty()).asJsonObject) }.getOrNull()
        planId = intent.getIntExtra("plan_id", 0)
        val value = checkout
        addText(content, intent.getStringExtra("plan_name").orEmpty())
        if (value != null) {
            val money = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value.amount)
            // One month gives the singular word, while 3 gives "3 meses".
            val months = if (value.months == 1) "mês" else "${value.months} meses"
            addText(content, "$money a cada $months. Renovação automática até o cancelamento.")
            addText(content, "Na Cakto, escolha cartão de crédito ou PIX Automático. No PIX Automático, você autoriza no banco as próximas cobranças. Depois, volte ao aplicativo.", 16f)
        }
        status = addText(content, if (value == null) "Não foi possível preparar o pagamento. Volte e tente novamente." else "Aguardando a confirmação do pagamento.")

        pay = Button(this).apply {
            text = "Continuar na Cakto"
            isEnabled = value != null
            setOnClickListener {
                // Reads the field at click time and does nothing if no checkout was parsed.
                val target = checkout ?: return@setOnClickListener
                // If no app can open the URL, the thrown error is caught and shown in the status
                // line instead of crashing the screen.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url))) }
                    .onFailure { status.text = "Não foi possível abrir o navegador. Tente novamente." }
            }
        }
        content.addView(pay)
        check = Button(this).apply {
            text = "Já paguei — verificar"
            isEnabled = value != null
            setOnClickListener { lifecycleScope.launch { verify() } }
        }
        content.addView(check)
        content.addView(Button(this).apply { text = "Voltar"; setOnClickListener { finish() } })
    }

    private fun addText(parent: LinearLayout, text: String, size: Float = 18f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, 16, 0, 16)
        parent.addView(this)
    }

    override fun onResume() {
        super.onResume()
        if (checkout != null && !paid) {
            // The first check runs at once on every resume, so coming back from the browser
            // triggers a check without waiting four seconds.
            polling = lifecycleScope.launch {
                while (isActive && !paid) {
                    verify()
                    delay(4_000)
                }
            }
        }
    }

    override fun onPause() {
        // Drops the job so no requests run while paused, and onResume launches a fresh one.
        polling?.cancel()
        polling = null
        super.onPause()
    }

    private suspend fun verify() {
        // Without a session token or checkout it returns silently and leaves the status unchanged.
        val token = CustomerSessionStore(applicationContext).token() ?: return
        val value = checkout ?: return
        // Both the polling loop and the button run on lifecycleScope's main dispatcher, so this
        // check-and-set stops a second request from starting while one is suspended.
        if (checking || paid) return
        checking = true
        try {
            val response = CustomerApiGateway.cardAction(token, "status", JsonObject().apply {
                addProperty("plan_id", planId)
                addProperty("reference", value.reference)
            })
            // A missing or false "paid" field counts as still waiting.
            if (response.get("paid")?.asBoolean == true) {
                paid = true
                status.text = "Pagamento confirmado! Seu acesso foi atualizado."
                pay.visibility = View.GONE
                check.visibility = View.GONE
            } else {
                status.text = "Aguardando a confirmação da Cakto. Se você já pagou, aguarde alguns instantes."
            }
        } catch (error: CancellationException) {
            // Rethrown so cancelling from onPause ends the loop instead of being shown as a failed
            // check.
            throw error
        } catch (error: Exception) {
            status.text = "Não foi possível verificar agora. Toque em verificar para tentar novamente."
        } finally {
            // Always cleared, even after an error or cancellation, so later calls are not blocked.
            checking = false
        }
    }
}
