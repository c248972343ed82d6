/*
 * Runs the sign-up screen. It sends the form, then confirms the phone either by a typed 6-digit
 * code or by a WhatsApp message the app polls for, and finally stores the customer session and
 * streaming credentials before opening MainActivity. requestToken and inbound decide which panel
 * is shown and whether polling runs. Both are kept across recreation through the saved-state
 * bundle. Every network call runs in lifecycleScope and goes through busy(true) and then
 * busy(false) in a finally block. status() is the single channel for user messages; it also pops a
 * dialog for errors.
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityRegisterBinding
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.ui.trial.LoginAccessDialog
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RegisterActivity : TvActivity() {

    private lateinit var binding: ActivityRegisterBinding
    private lateinit var phoneInput: CountryPhoneInput

    /**
     * Lazy so the store is built on first use, when applicationContext is already available rather
     * than during field initialisation.
     */
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    private val sessionStore by lazy { SessionStore(applicationContext) }
    private val repository = ContentRepository()

    /**
     * Non-null means a verification is pending and the verification panel is shown;
     * completeRegistration and the expiry path reset it to null.
     */
    private var requestToken: String? = null
    /**
     * True only when the server chose inbound WhatsApp confirmation; it switches the panel to the
     * WhatsApp buttons and enables polling.
     */
    private var inbound = false
    private var verificationPhone: String? = null
    private var verificationMessage: String? = null
    private var polling: Job? = null
    /**
     * Guards checkWhatsapp against overlap, so a manual check and a polling tick never query at
     * the same time.
     */
    private var checking = false
    /**
     * Key of the last mismatch shown, as token:registeredSuffix:senderSuffix, so polling does not
     * reopen the same popup every 3 seconds.
     */
    private var lastMismatch: String? = null
    private var mismatchPopup: LoginAccessDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank saved token is treated as absent, so a restored screen never enters verification
        // mode without a usable token.
        requestToken = savedInstanceState
            ?.getString("registration_request_token")
            ?.takeIf { it.isNotBlank() }
        inbound = savedInstanceState?.getBoolean("wa_inbound") ?: false
        verificationPhone = savedInstanceState?.getString("wa_phone")
        verificationMessage = savedInstanceState?.getString("wa_message")
        lastMismatch = savedInstanceState?.getString("wa_last_mismatch")
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        phoneInput = CountryPhoneInput(this, binding.etPhone)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRegister.setOnClickListener { register() }
        binding.btnVerify.setOnClickListener { verify() }
        binding.btnResend.setOnClickListener { resend() }
        binding.btnOpenWhatsapp.setOnClickListener { openWhatsapp() }
        binding.btnCheckWhatsapp.setOnClickListener {
            // After completeRegistration the token is cleared and a customer token exists, so this
            // same button, now labelled as an account entry, goes to LoginActivity instead of
            // checking again.
            if (requestToken == null && customerStore.token() != null) {
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
            } else lifecycleScope.launch { checkWhatsapp(manual = true) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The token is written only when present, while the other keys are written even when null,
        // which restores them as null.
        requestToken?.let { outState.putString("registration_request_token", it) }
        outState.putBoolean("wa_inbound", inbound)
        outState.putString("wa_phone", verificationPhone)
        outState.putString("wa_message", verificationMessage)
        outState.putString("wa_last_mismatch", lastMismatch)
        super.onSaveInstanceState(outState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after state restore, so panel visibility follows the restored token rather than the
        // layout defaults.
        val verification = !requestToken.isNullOrBlank()
        binding.registerFields.visibility =
            if (verification) View.GONE else View.VISIBLE
        binding.verificationFields.visibility =
            if (verification) View.VISIBLE else View.GONE
        busy(false)
        renderVerification()
        if (verification) {
            status(
                if (inbound) {
                    "Aguardando a confirmação pelo WhatsApp."
                } else {
                    "Digite o código recebido ou toque em Reenviar código para solicitar outro."
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts polling each time the screen returns, for example after the user comes back
        // from WhatsApp; startPolling ignores the call when polling is not needed or already
        // running.
        startPolling()
    }

    override fun onStop() {
        // Polling stops while the screen is not visible; the cancellation reaches checkWhatsapp as
        // a CancellationException.
        polling?.cancel()
        polling = null
        super.onStop()
    }

    /**
     * Inbound mode shows the WhatsApp panel and hides every code-entry control; code mode does the
     * opposite.
     */
    private fun renderVerification() {
        binding.whatsappPanel.visibility = if (inbound) View.VISIBLE else View.GONE
        binding.verificationTitle.visibility = if (inbound) View.GONE else View.VISIBLE
        binding.codeInputContainer.visibility = if (inbound) View.GONE else View.VISIBLE
        binding.btnVerify.visibility = if (inbound) View.GONE else View.VISIBLE
        binding.btnResend.visibility = if (inbound) View.GONE else View.VISIBLE
    }

    private fun openWhatsapp() {
        // A null link means the stored phone or message could not form one, so the user is sent
        // back to the form instead.
        val link = WhatsAppVerification.link(verificationPhone, verificationMessage)
        if (link == null) {
            status(
                "Não foi possível preparar o link. Volte ao cadastro para solicitar uma nova confirmação.",
                error = true,
            )
            return
        }
        // startActivity throws when no app handles the link; runCatching turns that into a status
        // message instead of a crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }.onFailure {
            status(
                "Não foi possível abrir o WhatsApp. Verifique se ele está instalado e tente novamente.",
                error = true,
            )
        }
    }

    private fun startPolling() {
        // Returns early so that only one polling loop exists and none starts in code mode or
        // without a token.
        if (!inbound || requestToken == null || polling?.isActive == true) return
        polling = lifecycleScope.launch {
            // The loop re-reads inbound and requestToken each round, so completion or expiry,
            // which clear them, ends polling without an explicit cancel.
            while (isActive && inbound && requestToken != null) {
                checkWhatsapp()
                delay(3_000L)
            }
        }
    }

    private suspend fun checkWhatsapp(manual: Boolean = false) {
        // The token is captured here so the result can be compared against requestToken after the
        // suspended call.
        val token = requestToken ?: return
        if (!inbound || checking) return
        checking = true
        try {
            val result = CustomerApiGateway.whatsappStatus(token)
            // Drops a late response if the token changed while the request was in flight; the
            // finally block still resets checking and busy.
            if (requestToken != token) return
            when (result.get("state")?.asString) {
                "confirmed" -> {
                    mismatchPopup?.dismiss()
                    mismatchPopup = null
                    busy(true)
                    status("Número confirmado! Preparando seu acesso…")
                    // The customer session is built from the same status payload, so no second
                    // request is made before deciding on the trial.
                    val customerAuth = CustomerApiGateway.inboundAuth(result)
                    val reason = result.getAsJsonObject("trial")
                        ?.get("reason")?.asString
                    // With device_trial_used the session is still saved and verification is
                    // cleared, but streaming is not activated; the DEVICE_USED dialog lets the
                    // user sign in or pick a plan.
                    if (reason == "device_trial_used") {
                        customerStore.save(customerAuth)
                        requestToken = null
                        inbound = false
                        handleError(
                            CustomerApiException(
                                409,
                                "device_trial_used",
                            ),
                        )
                    } else {
                        completeRegistration(customerAuth)
                    }
                }
                "phone_mismatch" -> {
                    status(
                        "O WhatsApp que enviou a mensagem é diferente do número cadastrado. " +
                            "Confira os finais dos números no aviso.",
                    )
                    // Suffixes may be missing or JSON null; both become null here and show up as
                    // "null" inside the key below.
                    val registeredSuffix = result.get("registered_suffix")
                        ?.takeUnless { it.isJsonNull }
                        ?.asString
                    val senderSuffix = result.get("sender_suffix")
                        ?.takeUnless { it.isJsonNull }
                        ?.asString
                    // Example: token abc with suffixes 12 and 34 gives abc:12:34; a different
                    // sender suffix changes the key and reopens the popup.
                    val mismatchKey = listOf(
                        token,
                        registeredSuffix,
                        senderSuffix,
                    ).joinToString(":")
                    // A manual check always shows the popup again, while polling shows it only
                    // when the key is new.
                    if (manual || lastMismatch != mismatchKey) {
                        lastMismatch = mismatchKey
                        mismatchPopup?.dismiss()
                        // Only the trailing lambda does anything, opening WhatsApp again; the
                        // other callbacks are empty.
                        mismatchPopup = LoginAccessDialog(
                            activity = this,
                            mode = LoginAccessDialog.Mode.PHONE_MISMATCH,
                            onLogin = {},
                            onPlans = {},
                            onSupport = {},
                            registeredSuffix = registeredSuffix,
                            senderSuffix = senderSuffix,
                        ) { openWhatsapp() }.also { it.show() }
                    }
                }
                else -> status(
                    "Aguardando a mensagem no WhatsApp. Depois de enviar, volte ao aplicativo.",
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the polling job on onStop is not reported as a
            // connection error by the generic catch below.
            throw cancelled
        } catch (error: CustomerApiException) {
            // Codes are checked in this order: trial-used, then expiry, then any other API code as
            // a transient failure that polling retries. Trial-used clears both fields too, so
            // polling ends and its dialog opens once.
            if (error.code == "device_trial_used") {
                requestToken = null
                inbound = false
                handleError(error)
            } else if (error.code == "verification_expired" ||
                error.code == "verification_session_expired"
            ) {
                // Clearing both fields ends the polling loop and switches back to the form; the
                // status call after recoverVerification replaces its message.
                requestToken = null
                inbound = false
                recoverVerification()
                mismatchPopup?.dismiss()
                mismatchPopup = null
                status(
                    "O link de confirmação expirou. Confirme novamente os dados do cadastro para gerar outro link.",
                )
            } else {
                status(
                    "Ainda não foi possível consultar a confirmação. " +
                        "Vamos tentar novamente em instantes.",
                )
            }
        } catch (e: Exception) {
            status("Confira sua conexão. A confirmação será consultada novamente em instantes.")
        } finally {
            // Always reset, including after the early return on a stale token, or every later
            // check would be skipped.
            checking = false
            busy(false)
        }
    }

    /**
     * Shows the form again for a new request; it does not clear requestToken, so callers that need
     * that must clear it themselves.
     */
    private fun recoverVerification() {
        binding.registerFields.visibility = View.VISIBLE
        binding.verificationFields.visibility = View.GONE
        busy(false)
        status(
            "Não foi possível recuperar a solicitação. Confirme os mesmos " +
                "dados de cadastro para solicitar outro código. Sua conta não será excluída.",
            error = true,
        )
    }

    private fun register() {
        val name = binding.etName.text?.toString()?.trim().orEmpty()
        // A null phone ends the action here with no status message from this method.
        val phone = phoneInput.value()
            ?: return
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()
        val confirmation = binding.etPasswordConfirm.text?.toString().orEmpty()
        // Local checks only: the name must have at least 2 characters and the email must contain
        // '@'; the server may still reject the data.
        if (name.length < 2 || !email.contains('@')) {
            status("Confira nome, celular e e-mail.", error = true)
            return
        }
        // Example: password "abc12345" with confirmation "abc1234" fails on mismatch even though
        // the length of 8 is enough.
        if (password.length < 8 || password != confirmation) {
            status(
                "A senha precisa ter pelo menos 8 caracteres e as duas senhas devem ser iguais.",
                error = true,
            )
            return
        }

        busy(true)
        lifecycleScope.launch {
            try {
                val verification =
                    CustomerApiGateway.register(name, phone, email, password)
                requestToken = verification.requestToken
                binding.registerFields.visibility = View.GONE
                binding.verificationFields.visibility =
                    View.VISIBLE
                // Inbound mode needs both mode "inbound" and channel "whatsapp"; any other pair
                // falls back to typed-code entry.
                inbound = verification.verificationMode == "inbound" &&
                    verification.verificationChannel == "whatsapp"
                verificationPhone = verification.verificationPhone
                verificationMessage = verification.verificationMessage
                renderVerification()
                binding.etCode.text?.clear()
                if (inbound) {
                    status("Abra o WhatsApp, envie a mensagem e volte aqui para concluir automaticamente.")
                    // Polling starts right away here, because onResume already ran before the
                    // token existed.
                    startPolling()
                } else {
                    binding.etCode.requestFocus()
                    status(VerificationMessage.sent(verification))
                }
            } catch (error: CustomerApiException) {
                handleError(error)
            } catch (e: Exception) {
                status("Não foi possível criar a conta agora.", error = true)
            } finally {
                busy(false)
            }
        }
    }

    private fun verify() {
        val token = requestToken ?: run {
            recoverVerification()
            return
        }
        // Non-digits are removed first, so "123 456" becomes "123456" and passes the exact-length
        // check.
        val code = binding.etCode.text?.toString()?.filter { it.isDigit() }.orEmpty()
        if (code.length != 6) {
            status("Digite o código de 6 dígitos.", error = true)
            return
        }

        busy(true)
        lifecycleScope.launch {
            try {
                val customerAuth = CustomerApiGateway.confirmVerification(token, code)
                completeRegistration(customerAuth)
            } catch (error: CustomerApiException) {
                handleError(error)
            } catch (e: Exception) {
                status("Não foi possível confirmar o código.", error = true)
            } finally {
                busy(false)
            }
        }
    }

    private suspend fun completeRegistration(auth: CustomerAuthResult) {
        // A failed save throws IllegalStateException, which the callers' generic Exception catch
        // turns into a status message.
        check(customerStore.save(auth)) { "session_save_failed" }
        requestToken = null
        inbound = false
        binding.btnOpenWhatsapp.visibility = View.GONE
        binding.btnCheckWhatsapp.text = "Entrar na minha conta"
        // Fallback order: a failing access call becomes null, then the credentials from the auth
        // result, then retryTrial, whose errors reach the caller.
        val credentials = runCatching {
            CustomerApiGateway.access(auth.token)
        }.getOrNull()
            ?: auth.streamingCredentials
            ?: CustomerApiGateway.retryTrial(auth.token)
        // With no credentials the customer session stays saved and the token is cleared, so the
        // button from onCreate now leads to login.
        if (credentials == null) {
            status(
                "Número confirmado. Seu acesso ainda está sendo preparado; " +
                    "tente entrar novamente em instantes.",
            )
            return
        }
        activateStreaming(auth, credentials)
    }

    private suspend fun activateStreaming(
        auth: CustomerAuthResult,
        credentials: SessionStore.Credentials,
    ) {
        // Authentication runs before anything is saved; if it throws, no streaming credentials are
        // stored and the screen stays open.
        repository.authenticate(credentials.username, credentials.password)
        check(sessionStore.save(credentials.username, credentials.password)) { "Não foi possível salvar o acesso" }
        customerStore.save(auth)
        // NEW_TASK with CLEAR_TASK removes the login and register screens from the back stack, so
        // Back from MainActivity cannot return here.
        val next = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(next)
        finish()
    }

    private fun resend() {
        // Without a token there is nothing to resend, so the user is sent back to the form.
        val token = requestToken ?: run {
            recoverVerification()
            return
        }
        busy(true)
        lifecycleScope.launch {
            try {
                val verification = CustomerApiGateway.resendVerification(token)
                // The server may return a new token for the resent code, and it replaces the old
                // one for verify.
                requestToken = verification.requestToken
                binding.etCode.text?.clear()
                status(VerificationMessage.sent(verification))
            } catch (error: CustomerApiException) {
                handleError(error)
            } catch (e: Exception) {
                status("Não foi possível reenviar o código.", error = true)
            } finally {
                busy(false)
            }
        }
    }

    /**
     * Only the action buttons are disabled; back, open-WhatsApp and check stay usable while a
     * request runs.
     */
    private fun busy(value: Boolean) {
        binding.progress.visibility = if (value) View.VISIBLE else View.GONE
        binding.btnRegister.isEnabled = !value
        binding.btnVerify.isEnabled = !value
        binding.btnResend.isEnabled = !value
    }

    private fun handleError(error: CustomerApiException) {
        // Any code other than device_trial_used only shows its mapped text, through the error
        // dialog in status.
        if (error.code != "device_trial_used") {
            status(errorText(error), error = true)
            return
        }
        status("Um teste grátis por aparelho. Entre na sua conta para continuar.")
        LoginAccessDialog(
            activity = this,
            mode = LoginAccessDialog.Mode.DEVICE_USED,
            onLogin = {
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                finish()
            },
            onPlans = {
                if (customerStore.token() != null) {
                    // With a stored customer session, plans open on top of this screen; otherwise
                    // login opens with a flag to show plans afterwards, and this screen closes.
                    startActivity(Intent(this, PlansActivity::class.java))
                } else {
                    startActivity(
                        Intent(this, LoginActivity::class.java)
                            .putExtra("open_plans_after_login", true),
                    )
                    finish()
                }
            },
            onSupport = {},
        ).show()
    }

    private fun errorText(error: CustomerApiException): String = when {
        // Branch order matters: any attribution_ prefix, then self-referral, then codes that
        // VerificationMessage.needsChannel accepts, all before the exact-code table.
        error.code.startsWith("attribution_") || error.code == "affiliate_inactive" ->
            "Não foi possível confirmar sua indicação agora. Ela foi preservada. " +
                "Tente novamente ou fale com o suporte."

        error.code == "self_referral_not_allowed" ->
            "Este link pertence à sua própria conta de afiliado. Entre na sua conta existente."

        // This is the only message containing VERIFICAR, which is what makes status add the
        // WhatsApp button to its dialog.
        VerificationMessage.needsChannel(error.code) ->
            "No celular, envie VERIFICAR ao WhatsApp da ZALREVAN: " +
                "(85) 90000-0000, pelo mesmo número do cadastro. " +
                "Aguarde a resposta e tente novamente aqui. " +
                "Se usa Telegram, confirme seu " +
                "telefone no @ExampleVerifyBot."

        else -> when (error.code) {
            "identity_conflict" -> "Este celular ou e-mail já está vinculado a outra conta."
            "email_already_registered" -> "Já existe uma conta com esses dados. Use Entrar."
            "phone_already_registered" -> "Já existe uma conta com esses dados. Use Entrar."
            "account_exists" -> "Já existe uma conta com esses dados. Use Entrar."
            "customer_exists" -> "Já existe uma conta com esses dados. Use Entrar."
            "phone_already_verified" ->
                "Seu telefone já está confirmado. Volte e toque em Entrar usando seu e-mail ou celular e sua senha."

            "invalid_verification" ->
                "Esta solicitação não está mais disponível. Volte ao cadastro e confirme os mesmos dados para solicitar outro código."

            "verification_invalid" ->
                "Código inválido. Confira e tente novamente."

            "invalid_code" -> "Código inválido. Confira e tente novamente."
            "verification_expired" -> "Código expirado. Toque em reenviar."
            "verification_rate_limited", "too_many_attempts" ->
                "Aguarde alguns minutos antes de solicitar outro código. " +
                    "Confira também a conversa com a TV Dark."

            "verification_channel_unavailable" ->
                "O código não foi enviado. Seu cadastro foi preservado. " +
                    "Confira a conversa com a ZALREVAN e tente novamente " +
                    "em instantes."

            "verification_delivery_rejected" ->
                "O código não foi enviado. Seu cadastro foi preservado. " +
                    "Confira a conversa com a ZALREVAN e tente novamente " +
                    "em instantes."

            "invalid_email" -> "Confira o e-mail informado."
            "invalid_name" -> "Confira o nome informado."
            "invalid_phone" -> "Confira o país e o número completo."
            "invalid_password" -> "A senha precisa ter entre 8 e 128 caracteres."
            "trial_already_used" ->
                "Este número já utilizou o teste gratuito. Entre na conta para escolher um plano."

            "device_trial_used" ->
                "Este aparelho já utilizou o teste grátis em outra conta. " +
                    "Entre com a conta original ou assine para continuar."

            else -> "Não foi possível concluir: ${error.code}"
        }
    }

    private fun status(text: String, error: Boolean = false) {
        // Repeated non-error text is skipped, so polling rounds do not keep re-announcing the same
        // line; errors always show again.
        if (!error && binding.tvStatus.text.toString() == text) return
        binding.tvStatus.text = text
        binding.tvStatus.visibility = View.VISIBLE
        // Posted so that width and height are measured after layout; the rectangle is in the
        // view's own coordinates and scrolls the whole message into view.
        binding.tvStatus.post {
            binding.tvStatus.requestRectangleOnScreen(
                Rect(
                    0,
                    0,
                    binding.tvStatus.width,
                    binding.tvStatus.height,
                ),
                false,
            )
        }
        // Spoken by accessibility services even when the visible text does not move focus.
        binding.tvStatus.announceForAccessibility(text)
        // Every error also opens a modal dialog, unless the activity is finishing, since a dialog
        // cannot be shown then.
        if (error && !isFinishing) {
            AlertDialog.Builder(this)
                .setTitle("Verificação da conta")
                .setMessage(text)
                .setPositiveButton("Entendi", null)
                .apply {
                    // The WhatsApp shortcut is offered only outside the TV build.
                    if (text.contains("VERIFICAR") && !packageName.endsWith(".tv")) {
                        setNeutralButton("Abrir WhatsApp") { _, _ ->
                            runCatching {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://wa.me/5585900000000?text=VERIFICAR"),
                                    ),
                                )
                            }.onFailure {
                                Toast.makeText(
                                    this@RegisterActivity,
                                    "Abra o WhatsApp e envie VERIFICAR para (85) 90000-0000.",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                }
                .show()
        }
        // The color is set on every call, so a later plain status turns error-colored text back to
        // normal.
        binding.tvStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (error) R.color.error_cinematic else R.color.text_secondary,
            ),
        )
    }
}
