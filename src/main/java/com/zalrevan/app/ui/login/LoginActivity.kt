/*
 * Runs the sign-in screen over ActivityLoginBinding. Identifier and password go to the customer
 * login; the session is saved, streaming credentials are found in the same order RegisterActivity
 * uses (access, the auth result's own, retryTrial), authenticated on the screen API, saved, and
 * MainActivity opens as a new task. The same form doubles as password recovery (a code and a new
 * password) and starts the Google pilot, whose device flow polls the customer API until the
 * account is approved in the browser. Errors show in tvError; progress in progressLogin and
 * tvPreparation; the current mode in tvLoginMode.
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityLoginBinding
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : TvActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * The lazy stores use the application context, so they do not keep a reference to this
     * activity.
     */
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    private val sessionStore by lazy { SessionStore(applicationContext) }
    private val repository = ContentRepository()

    /** Non-null while password recovery waits for the code and the new password. */
    private var recoveryToken: String? = null
    /**
     * This keeps the identifier that asked for the code, so leaving recovery can put it back in
     * the username field.
     */
    private var recoveryIdentifier: String? = null
    /**
     * This is the current network job; launchTask refuses to start another while it is active.
     */
    private var task: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // In recovery mode the main button acts as "Voltar para Entrar" and does not sign in.
        binding.btnLogin.setOnClickListener { if (recoveryToken != null) leaveRecovery(null) else login() }
        binding.btnRecoverPassword.setOnClickListener { recoverPassword() }
        binding.btnGoogle.setOnClickListener { google() }
        binding.btnCreateAccount.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        // Only DONE is consumed. It clicks btnLogin, so in recovery mode it leaves recovery rather
        // than saving the new password.
        binding.etPassword.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_DONE).also { if (it) binding.btnLogin.performClick() }
        }
        // This puts the screen in sign-in mode at start. recoveryIdentifier is still null here, so
        // the username field is left untouched.
        leaveRecovery(null)
    }

    private fun field(view: com.google.android.material.textfield.TextInputEditText) =
        view.text?.toString()?.trim().orEmpty()

    private fun login() {
        val identifier = field(binding.etUsername)
        // Unlike the identifier, the password is not trimmed, so its spaces are sent as typed.
        val password = binding.etPassword.text?.toString().orEmpty()
        when {
            identifier.isEmpty() -> return showError("Informe seu e-mail ou celular.")
            password.isEmpty() -> return showError("Informe sua senha.")
        }
        launchTask("Conferindo seus dados…") {
            signedIn(CustomerApiGateway.login(identifier, password))
        }
    }

    /** First press asks for a code; in recovery mode it sends the code with the new password. */
    private fun recoverPassword() {
        val token = recoveryToken
        if (token == null) {
            val identifier = field(binding.etUsername)
            if (identifier.isEmpty()) return showError("Informe seu e-mail ou celular para recuperar a senha.")
            launchTask("Solicitando o código…") {
                // The token is stored only if requestPassword returns. If the call fails, the
                // exception skips the mode switch below and the screen stays in sign-in mode.
                recoveryToken = CustomerApiGateway.requestPassword(identifier)
                recoveryIdentifier = identifier
                binding.tvLoginMode.text = "Recuperar senha"
                binding.tilUsername.hint = "Código de 6 dígitos"
                binding.tilPassword.hint = "Nova senha"
                // Both fields are cleared because the username field now takes the code and the
                // password field takes the new password.
                binding.etUsername.text?.clear()
                binding.etPassword.text?.clear()
                binding.btnRecoverPassword.text = "Salvar nova senha"
                binding.btnLogin.text = "Voltar para Entrar"
                binding.tvPreparation.text = "Enviamos um código de 6 dígitos. Digite-o com a nova senha."
                binding.tvPreparation.visibility = View.VISIBLE
            }
            return
        }
        // Non-digits are dropped, so "123 456" counts as the six-digit code "123456".
        val code = field(binding.etUsername).filter(Char::isDigit)
        val password = binding.etPassword.text?.toString().orEmpty()
        when {
            code.length != 6 -> return showError("Digite o código de 6 dígitos.")
            // Only the minimum length is checked here. A password over the server's limit comes
            // back as invalid_password, which errorText explains as 8 to 128 characters.
            password.length < 8 -> return showError("A nova senha precisa ter pelo menos 8 caracteres.")
        }
        launchTask("Salvando a nova senha…") {
            CustomerApiGateway.confirmPassword(token, code, password)
            leaveRecovery("Senha alterada. Entre com a nova senha.")
        }
    }

    private fun leaveRecovery(message: String?) {
        // The identifier is read before the state is cleared, so it can still be written back to
        // the field below.
        val identifier = recoveryIdentifier
        recoveryToken = null
        recoveryIdentifier = null
        binding.tvLoginMode.text = "Entrar na sua conta"
        binding.tilUsername.hint = "E-mail ou celular"
        binding.tilPassword.hint = "Senha"
        binding.btnRecoverPassword.text = "Esqueci minha senha"
        binding.btnLogin.text = "Entrar"
        identifier?.let { binding.etUsername.setText(it) }
        binding.etPassword.text?.clear()
        binding.tvPreparation.text = message
        // With a message, for example after a password change, the text stays visible as a notice.
        // With null, the line is hidden.
        binding.tvPreparation.visibility = if (message == null) View.GONE else View.VISIBLE
        binding.tvError.visibility = View.GONE
    }

    /**
     * The Google pilot: a challenge gives a device token and a page to approve in the browser;
     * the device call is polled until the approval gives an exchange code, the exchange tells a
     * known account from a new one, and complete signs in or registers accordingly.
     */
    private fun google() {
        binding.tvLoginMode.text = "Entrar com Google"
        launchTask("Preparando o acesso com Google…") {
            val challenge = CustomerApiGateway.googleChallenge()
            val deviceToken = challenge.text("device_token")
                ?: throw CustomerApiException(502, "google_challenge_invalid")
            val page = challenge.text("verification_url")
            binding.tvPreparation.text =
                "Confirme sua conta Google na página aberta. Código: ${challenge.text("user_code").orEmpty()}"
            // If no activity can open the page, the failure is ignored and polling still starts.
            page?.let { url -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            // The server's interval in seconds is clamped to 1..10 and converted to milliseconds:
            // 5 gives 5000 ms, 30 gives 10000 ms, 0 gives 1000 ms, and a missing value gives 3000
            // ms.
            val interval = (challenge.get("interval")?.asLong ?: 3L).coerceIn(1L, 10L) * 1_000L
            var exchangeCode: String? = null
            // The loop ends on "approved" with a non-blank exchange code, on "denied", or on an
            // exception from googleDevice. Any other state, or approval without a code, keeps
            // polling, and cancelling the task stops the delay.
            while (exchangeCode == null) {
                delay(interval)
                val device = CustomerApiGateway.googleDevice(deviceToken)
                when (device.text("state")) {
                    "approved" -> exchangeCode = device.text("exchange_code")
                    "denied" -> throw CustomerApiException(403, "google_denied")
                }
            }
            binding.tvPreparation.text = "Conta Google confirmada. Preparando seu acesso…"
            val exchange = CustomerApiGateway.googleExchange(JsonObject().apply { addProperty("exchange_code", exchangeCode) })
            val complete = JsonObject().apply {
                addProperty("completion_token", exchange.text("completion_token"))
                // Only an exchange reporting account "new" registers; any other value, or none,
                // signs in.
                addProperty("action", if (exchange.text("account") == "new") "register" else "login")
            }
            signedIn(CustomerApiGateway.googleAuth(CustomerApiGateway.googleComplete(complete)))
        }
    }

    private suspend fun signedIn(auth: CustomerAuthResult) {
        // check throws IllegalStateException, which launchTask turns into the generic connection
        // message.
        check(customerStore.save(auth)) { "session_save_failed" }
        binding.tvPreparation.text = "Preparando seu acesso…"
        val credentials = try {
            // Failures of access are swallowed and fall through to the auth result's credentials,
            // then to retryTrial. Only an exception from retryTrial reaches the catch, and only
            // device_trial_used becomes "no credentials".
            runCatching { CustomerApiGateway.access(auth.token) }.getOrNull()
                ?: auth.streamingCredentials
                ?: CustomerApiGateway.retryTrial(auth.token)
        } catch (used: CustomerApiException) {
            if (used.code != "device_trial_used") throw used
            null
        }
        // A customer without access keeps the session and chooses a plan.
        if (credentials == null) {
            // The activity is not finished here, so leaving PlansActivity returns to this screen
            // with the customer session still saved.
            showError("Sua conta não tem um plano ativo. Escolha um plano para liberar o acesso.")
            startActivity(Intent(this, PlansActivity::class.java))
            return
        }
        // Authentication runs before saving. If it throws, no streaming credentials are stored and
        // launchTask shows the error.
        repository.authenticate(credentials.username, credentials.password)
        check(sessionStore.save(credentials.username, credentials.password)) { "Não foi possível salvar o acesso" }
        val main = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // With this extra, both intents start as one new task with PlansActivity on top of
        // MainActivity, so leaving the plans screen lands on MainActivity.
        if (intent.getBooleanExtra("open_plans_after_login", false)) {
            startActivities(arrayOf(main, Intent(this, PlansActivity::class.java)))
        } else startActivity(main)
        finish()
    }

    /** One network task at a time, with progress shown and every failure turned into tvError. */
    private fun launchTask(step: String, block: suspend () -> Unit) {
        // Repeated presses while a task runs are ignored; busy also disables the buttons for the
        // duration.
        if (task?.isActive == true) return
        binding.tvError.visibility = View.GONE
        task = lifecycleScope.launch {
            busy(true, step)
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: CustomerApiException) {
                // API errors are mapped by their code; anything else gets the generic connection
                // message.
                showError(errorText(failure.code))
            } catch (failure: Exception) {
                showError("Não foi possível concluir agora. Confira sua conexão e tente novamente.")
            } finally {
                // Passing a null step leaves tvPreparation as it is. Notices written by the block
                // stay visible, while showError has already hidden it on failure.
                busy(false, null)
            }
        }
    }

    private fun busy(value: Boolean, step: String?) {
        binding.progressLogin.visibility = if (value) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !value
        binding.btnRecoverPassword.isEnabled = !value
        binding.btnGoogle.isEnabled = !value
        binding.btnCreateAccount.isEnabled = !value
        if (step != null) {
            binding.tvPreparation.text = step
            binding.tvPreparation.visibility = View.VISIBLE
        }
    }

    private fun showError(text: String) {
        binding.tvPreparation.visibility = View.GONE
        binding.tvError.text = text
        binding.tvError.visibility = View.VISIBLE
        binding.tvError.announceForAccessibility(text)
    }

    /**
     * Unknown codes are shown to the user as received, appended to the generic sign-in failure
     * text.
     */
    private fun errorText(code: String): String = when (code) {
        "invalid_credentials", "http_401" -> "E-mail, celular ou senha incorretos."
        "account_disabled", "customer_disabled" -> "Esta conta está desativada. Fale com o suporte."
        "too_many_attempts", "http_429" -> "Muitas tentativas. Aguarde alguns minutos e tente novamente."
        "invalid_code", "verification_invalid" -> "Código inválido. Confira e tente novamente."
        "verification_expired" -> "Código expirado. Toque em Esqueci minha senha para pedir outro."
        "invalid_password" -> "A senha precisa ter entre 8 e 128 caracteres."
        "google_device_expired" -> "O tempo para confirmar com o Google acabou. Tente novamente."
        "google_denied" -> "O acesso com Google não foi autorizado."
        else -> "Não foi possível entrar: $code"
    }

    /**
     * A missing field, a JSON null or a blank string all give null. A field that is not a
     * primitive makes asString throw.
     */
    private fun JsonObject.text(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
}
