/*
 * Shows the subscription plans in a scrolling artwork view and runs the purchase flows: coupon
 * checks, card checkout opened in an external viewer, PIX payment, and cancelling automatic
 * renewal. The session token is read from CustomerSessionStore in onCreate, load() fetches the
 * plans, and callbacks from the artwork view send selection, coupon and purchase events back into
 * this activity. The paymentBusy flag keeps payment requests from overlapping, and
 * checkoutLaunching lets choosePayment hand off to createCard without clearing it. A started card
 * checkout is saved in SharedPreferences, and onResume polls its status until the server reports
 * it paid.
 */
package com.zalrevan.app.ui.billing

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.R
import com.zalrevan.app.data.CardCheckout
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerPlan
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.util.SupportContact
import com.zalrevan.app.util.TvActivity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlansActivity : TvActivity() {
    /**
     * Lazy, so it is built on first use, after applicationContext is available.
     */
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    /**
     * Set once in onCreate. When it is null or blank, load() is never started and the purchase
     * flows are not reached through it.
     */
    private var token: String? = null
    /**
     * Public and lateinit: it is assigned inside the ScrollView setup in onCreate, before any
     * callback is registered on it.
     */
    lateinit var artwork: PlansArtworkView; private var plans: List<CustomerPlan> = emptyList()
    /**
     * couponCode stays empty when no coupon is applied. couponJob is the latest coupon check,
     * cancelled when the selection changes, on Remove, or when the dialog closes. paymentBusy
     * keeps two payment requests from running at once.
     */
    private var selectedId: Int? = null; private var couponCode: String = ""; private var couponJob: Job? = null; private lateinit var progress: ProgressBar; private lateinit var error: TextView; private var paymentBusy = false

    /**
     * pendingCheckout and pendingPlanId hold the card checkout most recently started.
     * checkoutLaunching stays true while createCard runs, so choosePayment's finally block leaves
     * the busy state and spinner alone.
     */
    private var pendingCheckout: CardCheckout? = null; private var pendingPlanId = 0; private var checkoutLaunching = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // Restores state from a recreated instance. A saved plan_id of -1 (nothing selected) is
        // dropped by takeIf, so selectedId stays null. A stored checkout that fails to parse
        // becomes null instead of throwing.
        super.onCreate(savedInstanceState); pendingPlanId = savedInstanceState?.getInt("pending_plan") ?: 0; pendingCheckout = savedInstanceState?.getString("pending_checkout")?.let { runCatching { CardCheckout.parse(JsonParser.parseString(it).asJsonObject) }.getOrNull() }; selectedId = savedInstanceState?.getInt("plan_id")?.takeIf { it > 0 }; couponCode = savedInstanceState?.getString("coupon_code").orEmpty(); val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val scroll = ScrollView(this).apply {
            isFillViewport = false; isVerticalScrollBarEnabled = false
            // The artwork view fills the scroll view's width and sizes its own height, so the
            // scroll view can scroll it.
            artwork = PlansArtworkView(this@PlansActivity); addView(artwork, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        root.addView(
            scroll,
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).also { params ->
                if (packageName.endsWith(".tv")) {
                    // For package names ending in ".tv", the content is inset for TV overscan. On
                    // a 2.0-density screen that is 96 px left and right and 54 px top and bottom.
                    val overscanMargin = dp(48)
                    val overscanVertical = dp(27)
                    params.leftMargin = overscanMargin
                    params.rightMargin = overscanMargin
                    params.topMargin = overscanVertical
                    params.bottomMargin = overscanVertical
                }
            }
        )
        // The spinner is drawn over the centre of the scroll view because it is added to the
        // FrameLayout after it.
        progress = ProgressBar(this); root.addView(progress, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // The error bar is reused for every message, including success notices. It stays hidden
        // until showError is called.
        error = TextView(this).apply { setTextColor(Color.WHITE); setBackgroundColor(0xEE281237.toInt()); textSize = 16f; setPadding(dp(16), dp(12), dp(16), dp(12)); visibility = View.GONE }
        // The purchase and coupon callbacks are passed as method references, so the artwork view
        // calls choosePayment with the chosen plan and requestCoupon with no arguments.
        root.addView(error, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)); setContentView(root); artwork.setOnBack { finish() }; artwork.setOnPurchase(::choosePayment); artwork.setOnSupport { SupportContact.open(this) }; artwork.setOnCoupon(::requestCoupon)
        // A coupon is validated for one plan, so switching to another plan cancels any check still
        // running and clears the applied code. Picking the same plan again keeps it.
        artwork.setOnSelection { id -> if (selectedId != id) { couponJob?.cancel(); couponCode = ""; artwork.showCoupon("Tem um cupom? Toque para aplicar") }; selectedId = id }
        // The first render uses the empty list so the layout appears before the network load
        // returns.
        artwork.render(plans, selectedId)
        token = customerStore.token()
        if (token.isNullOrBlank()) {
            progress.visibility = View.GONE; showError(getString(R.string.customer_account_required))
        } else {
            load()
        }
    }

    /**
     * Runs in lifecycleScope, so the request is cancelled when the activity is destroyed. The
     * CancellationException branches rethrow so cancellation is not reported as a load failure.
     */
    private fun load() {
        progress.visibility = View.VISIBLE; error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // token!! is safe to assert here because load() is only called after the
                // blank-token check in onCreate.
                plans = CustomerApiGateway.plans(token!!); artwork.render(plans, selectedId)
                // Re-validates a coupon restored from saved state before showing its discounted
                // amount. The server's amount is used rather than any value cached earlier.
                if (couponCode.isNotBlank() && selectedId != null) {
                    try {
                        val couponAmount = CustomerApiGateway.coupon(token!!, selectedId!!, couponCode)
                        artwork.showCoupon("Cupom $couponCode aplicado • toque para alterar")
                        artwork.showAmount(couponAmount)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // If the restored coupon no longer validates, it is cleared. Payment then
                        // goes ahead without it unless the user applies it again.
                        couponCode = ""
                        showError("Confira e aplique novamente o cupom antes de pagar.")
                    }
                }
                // An empty result from PlanCatalog.resolveTvAndMobile means there is nothing to
                // buy, even if the raw plan list was not empty.
                if (PlanCatalog.resolveTvAndMobile(plans).isEmpty()) showError("Nenhum plano disponível no momento. Tente novamente mais tarde.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("Não foi possível carregar os planos. Pressione aqui para tentar novamente.")
                // Makes the error bar reachable with a TV remote so the user can retry with the
                // select key.
                error.isFocusable = true
                error.setOnClickListener { load() }
            } finally { progress.visibility = View.GONE }
        }
    }

    /**
     * Does nothing until a plan is selected. The dialog is tied to the plan selected when it
     * opens.
     */
    private fun requestCoupon() {
        val plan = plans.firstOrNull { it.id == selectedId } ?: return
        // Prefills the current code, limits input to 32 characters and asks the keyboard for
        // capitals.
        val input = EditText(this).apply { hint = "Código do cupom"; setSingleLine(); setText(couponCode); filters = arrayOf(InputFilter.LengthFilter(32)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS }
        // The positive button is given a null listener here and its real listener is set in
        // setOnShowListener. That keeps the dialog open while the code is checked and when it
        // fails. Remove restores the plan's full price.
        val dialog = MaterialAlertDialogBuilder(this).setTitle("Cupom de desconto").setView(input).setNegativeButton("Cancelar", null).setNeutralButton("Remover") { _, _ -> couponJob?.cancel(); couponCode = ""; artwork.showCoupon("Tem um cupom? Toque para aplicar"); artwork.showAmount(plan.price) }.setPositiveButton("Aplicar", null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Normalised the same way as the input, so " abc10 " is sent as "ABC10".
                val code = input.text.toString().trim().uppercase()
                if (code.isBlank()) {
                    input.error = "Digite o cupom"
                    return@setOnClickListener
                }
                // Any earlier check is cancelled and the button disabled, so only one validation
                // runs at a time.
                couponJob?.cancel(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                couponJob = lifecycleScope.launch {
                    try {
                        val amount = CustomerApiGateway.coupon(token!!, plan.id, code)
                        // If the user changed plans while the request was running, the result is
                        // thrown away, but the dialog still closes.
                        if (selectedId == plan.id) {
                            couponCode = code
                            artwork.showCoupon("Cupom $code aplicado • toque para alterar")
                            artwork.showAmount(amount)
                        }
                        dialog.dismiss()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Only the server code coupon_invalid gets the specific message. Network
                        // errors and other failures ask the user to try again.
                        input.error = if (e is CustomerApiException && e.code == "coupon_invalid") {
                            "Cupom inválido, expirado ou não disponível para este plano"
                        } else {
                            "Não foi possível validar. Tente novamente."
                        }
                    } finally {
                        // Runs after cancellation too, so the button is never left disabled.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
        // Closing the dialog in any way (Cancel, back, or success) cancels a check still running.
        dialog.setOnDismissListener { couponJob?.cancel() }
        dialog.show()
    }

    /**
     * Asks the server for card payment options first. A new card checkout is only created when
     * card payment is enabled and no subscription is still active.
     */
    private fun choosePayment(plan: CustomerPlan) {
        // Ignores repeated purchase presses while a request is running.
        if (paymentBusy) return
        paymentBusy = true; progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val options = CustomerApiGateway.cardAction(token!!, "options")
                if (options["enabled"]?.asBoolean == true) {
                    // Any subscription whose status is not cancelled, canceled or expired counts
                    // as active. One with no status also counts, because null is not in the list.
                    // A missing array counts as not active.
                    val active = options.getAsJsonArray("subscriptions")?.any { el ->
                        el.asJsonObject["status"]?.asString !in listOf("cancelled", "canceled", "expired")
                    } ?: false
                    // paymentBusy is cleared before calling createCard because createCard returns
                    // at once while it is set. createCard sets checkoutLaunching synchronously, so
                    // the finally block below leaves the spinner and busy flag to it.
                    if (active) MaterialAlertDialogBuilder(this@PlansActivity).setTitle("Você já tem renovação automática").setMessage("Seu acesso renova pela assinatura atual. Para mudar de plano, cancele primeiro as próximas cobranças. O período pago permanece válido.").setNegativeButton("Voltar", null).setPositiveButton("Gerenciar renovação") { _, _ -> cancelCard() }.show()
                    else { paymentBusy = false; createCard(plan) }
                } else showError("Pagamento indisponível no momento. Tente novamente ou fale com o suporte.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("Não foi possível consultar o pagamento. Tente novamente ou fale com o suporte.")
            } finally {
                // When the card checkout has taken over, its own finally block resets these.
                // Otherwise they are reset here, including after the active-subscription dialog is
                // shown.
                if (!checkoutLaunching) { paymentBusy = false; progress.visibility = View.GONE }
            }
        }
    }

    /**
     * Returns at once if another payment is running. The guard reads the flag choosePayment
     * cleared just before calling.
     */
    private fun createCard(plan: CustomerPlan) {
        if (paymentBusy) return
        paymentBusy = true; checkoutLaunching = true; progress.visibility = View.VISIBLE; error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val data = CustomerApiGateway.cardAction(token!!, "checkout", JsonObject().apply { addProperty("plan_id", plan.id) })
                // The server's JSON is parsed before anything is saved, so a malformed response
                // skips persisting it and opening the page, and falls to the generic error.
                val checkout = CardCheckout.parse(data); pendingCheckout = checkout; pendingPlanId = plan.id
                // The raw response and plan id are saved so onResume can check the checkout status
                // after the external page returns, even if this instance was destroyed.
                getSharedPreferences("pending_checkout", MODE_PRIVATE).edit().putString("checkout", data.toString()).putInt("plan", plan.id).apply()
                // Opens checkout.url in whatever app handles ACTION_VIEW. If no app handles it,
                // the exception is caught below as a general failure.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout.url)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: CustomerApiException) {
                // An already-active card subscription gets its own message. Every other API error
                // code shares one fallback.
                showError(if (e.code == "card_subscription_already_active") "Você já tem uma assinatura com renovação automática." else "Não foi possível preparar o pagamento. Tente novamente ou fale com o suporte.")
            } catch (e: Exception) {
                showError("Não foi possível abrir o pagamento. Tente novamente.")
            } finally {
                // Runs once the external page has been launched, not once payment is done. Payment
                // is confirmed later by onResume.
                paymentBusy = false
                checkoutLaunching = false
                progress.visibility = View.GONE
            }
        }
    }

    /**
     * Shows a confirmation dialog first. The cancel request runs in a coroutine and its result is
     * reported through the error bar. A missing token is sent as an empty string rather than
     * asserted.
     */
    private fun cancelCard() = MaterialAlertDialogBuilder(this).setTitle("Cancelar renovação automática?").setMessage("Isso cancela as próximas cobranças. O período já pago continua válido.").setNegativeButton("Manter assinatura", null).setPositiveButton("Cancelar renovação") { _, _ -> lifecycleScope.launch { runCatching { CustomerApiGateway.cardAction(token.orEmpty(), "cancel") }.onSuccess { showError("Renovação automática cancelada. O período já pago continua válido.") }.onFailure { showError("Não foi possível cancelar agora. Tente novamente.") } } }.show()

    private fun requestCpf(plan: CustomerPlan) {
        if (paymentBusy) return
        // Only plans offered by the resolved catalog can open the CPF dialog.
        val available = PlanCatalog.resolveTvAndMobile(plans)
        // Returns silently for a plan no longer in the resolved catalog, for example after the
        // plan list changed.
        if (available.values.none { it.id == plan.id }) return
        val field = EditText(this).apply { hint = getString(R.string.cpf_hint); inputType = InputType.TYPE_CLASS_NUMBER; setPadding(dp(20), dp(10), dp(20), dp(10)) }
        val referral = EditText(this).apply { hint = "Código de indicação (opcional)"; setSingleLine(); filters = arrayOf(InputFilter.LengthFilter(14)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0); addView(field); addView(referral) }
        val dialog = MaterialAlertDialogBuilder(this).setTitle("PIX • ${plan.name}").setMessage("Confirme o CPF para gerar o PIX deste plano. Se recebeu uma indicação, informe o código abaixo antes da primeira assinatura.").setView(content).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.generate_pix, null).create()
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Keeps only digits, so "123.456.789-09" becomes eleven digits and passes the length
            // check.
            val raw = field.text.toString().filter(Char::isDigit)
            // The dialog stays open on a wrong length, because the positive button's listener was
            // replaced in setOnShowListener.
            if (raw.length != 11) { field.error = "Digite os 11 números do CPF"; field.requestFocus() }
            else { dialog.dismiss(); createPayment(plan, raw, referral.text.toString().trim().uppercase()) }
        } }; dialog.show()
    }

    /**
     * Sends the applied couponCode with the CPF and referral. An empty coupon or referral is
     * passed as an empty string.
     */
    private fun createPayment(plan: CustomerPlan, cpf: String, referral: String) {
        if (paymentBusy) return
        paymentBusy = true; progress.visibility = View.VISIBLE; error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val payment = CustomerApiGateway.createPayment(token!!, plan.id, cpf, couponCode, referral)
                // A payment with a blank id fails check, which throws IllegalStateException. That
                // is handled by the generic PIX error below, not by launching PaymentActivity.
                check(payment.id.isNotBlank()); startActivity(Intent(this@PlansActivity, PaymentActivity::class.java).apply { putExtra("payment_id", payment.id); putExtra("plan_name", payment.plan?.name ?: plan.name); putExtra("amount", payment.amount); putExtra("pix_code", payment.pixCode); putExtra("pix_qr", payment.pixQrCode); putExtra("due_date", payment.dueDate) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: CustomerApiException) {
                // Maps known server error codes to user messages. An unknown code is shown raw
                // after a generic prefix.
                showError(when (e.code) {
                    "plan_not_available" -> "Este plano não está disponível agora."
                    "invalid_cpf" -> "CPF inválido. Confira os números."
                    "referral_invalid" -> "Código de indicação inválido."
                    "referral_self" -> "Você não pode indicar a própria conta."
                    "referral_first_subscription_only" -> "Indicação disponível apenas antes da primeira assinatura."
                    "referral_already_linked" -> "Esta conta já possui outra indicação."
                    "coupon_invalid" -> "Cupom inválido ou expirado. Remova ou altere o cupom."
                    "plan_unavailable" -> "Este plano não está disponível agora."
                    else -> "Não foi possível gerar o PIX: ${e.code}"
                })
            } catch (e: Exception) {
                showError("Não foi possível gerar o PIX. Tente novamente.")
            } finally {
                paymentBusy = false; progress.visibility = View.GONE
            }
        }
    }

    /**
     * Runs on every return to the screen, including after the external checkout page. Without a
     * stored checkout, a parseable one, or a token, it does nothing.
     */
    override fun onResume() {
        super.onResume()
        val pref = getSharedPreferences("pending_checkout", MODE_PRIVATE); val encoded = pref.getString("checkout", null) ?: return
        val checkout = runCatching { CardCheckout.parse(JsonParser.parseString(encoded).asJsonObject) }.getOrNull() ?: return
        // A missing plan id reads as 0 and is sent as is. The token is read fresh from the store
        // instead of from the token field.
        val planId = pref.getInt("plan", 0); val saved = customerStore.token() ?: return
        lifecycleScope.launch {
            try {
                val status = CustomerApiGateway.cardAction(saved, "status", JsonObject().apply { addProperty("plan_id", planId); addProperty("reference", checkout.reference) })
                // The stored checkout is cleared only once the server reports it paid. An unpaid
                // or failed status keeps it, so the check repeats on the next resume.
                if (status["paid"]?.asBoolean == true) { pref.edit().clear().apply(); showError("Pagamento confirmado! Seu acesso foi atualizado.") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignored; the pending checkout stays stored.
            }
        }
    }

    /**
     * Used for success notices as well as errors.
     */
    fun showError(message: String) { error.text = message; error.visibility = View.VISIBLE }
    /**
     * Saves -1 when nothing is selected. onCreate treats that as no selection.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putInt("plan_id", selectedId ?: -1); outState.putString("coupon_code", couponCode) }

    /**
     * Converts dp to pixels and truncates. With density 1.5, dp(27) gives 40 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

}
