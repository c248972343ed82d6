/*
 * Rules: register form checks, the error-code table, WhatsApp polling states, LoginAccessDialog's
 * actions per mode; sign-out from the profile, terms acceptance, TrialLifecycle.parseTime.
 */
package com.zalrevan.app.ui.login

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import com.google.android.material.textfield.TextInputLayout
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerIdentity
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.testing.StandIns
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.ui.trial.LoginAccessDialog
import com.zalrevan.app.ui.trial.LoginAccessDialog.Mode
import com.zalrevan.app.ui.trial.TrialLifecycle
import com.zalrevan.stubs.CustomerApiStub
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    init { StandIns.ensureStarted() }

    /**
     * Sets up a RegisterActivity with no intent.
     */
    private fun register() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    /**
     * Fills every field with a fresh email each time and clicks register. The tests refill one
     * screen, so each call overwrites what the last one typed.
     */
    private fun RegisterActivity.fill(name: String, phone: String, password: String, confirm: String) {
        type(R.id.etName, name); type(R.id.etPhone, phone); type(R.id.etEmail, "r${unique()}@exemplo.com")
        type(R.id.etPassword, password); type(R.id.etPasswordConfirm, confirm)
        click(R.id.btnRegister)
    }

    @Test
    fun registerFormChecksRefuseBeforeAnyCall() {
        val screen = register()
        // Letters in the phone are flagged on the field's TextInputLayout, two parents up from the
        // EditText in the Material layout.
        screen.fill("Ana", "abc", "segredo123", "segredo123")
        assertEquals("Use apenas números no celular.", (screen.findViewById<View>(R.id.etPhone).parent.parent as TextInputLayout).error)
        // A one-letter name is refused with the general status message.
        screen.fill("A", "11987654321", "segredo123", "segredo123")
        assertEquals("Confira nome, celular e e-mail.", screen.text(R.id.tvStatus))
        // Passwords that differ by one character are refused even though both are long enough.
        screen.fill("Ana", "11987654321", "segredo123", "segredo124")
        assertEquals("A senha precisa ter pelo menos 8 caracteres e as duas senhas devem ser iguais.", screen.text(R.id.tvStatus))
        // All three cases are checked without waiting and the form stays shown, so no verification
        // step has begun.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.registerFields).visibility)
    }

    @Test
    fun errorCodeTableBranches() {
        // errorText is private, so the test reaches it by reflection; getDeclaredMethod needs the
        // exact CustomerApiException parameter type.
        val method = RegisterActivity::class.java.getDeclaredMethod("errorText", CustomerApiException::class.java)
        method.isAccessible = true
        val screen = register()
        // The status stays 400; only the code changes which text comes back.
        fun text(code: String) = method.invoke(screen, CustomerApiException(400, code)) as String
        assertTrue(text("attribution_expired").contains("indicação"))
        assertTrue(text("self_referral_not_allowed").contains("própria conta"))
        assertTrue(text("verification_channel_required").contains("VERIFICAR"))
        assertEquals("Código expirado. Toque em reenviar.", text("verification_expired"))
        // A code outside the table falls through to a generic text with the code appended.
        assertEquals("Não foi possível concluir: outro_erro", text("outro_erro"))
    }

    @Test
    fun whatsappPollingExpiredMismatchThenConfirmed() {
        // Turns on the WhatsApp confirmation path in CustomerApiStub; the finally block turns it
        // off again so later tests see the default.
        CustomerApiStub.inboundWhatsapp = true
        try {
            val screen = register()
            val phone = "55119${unique()}"
            // The phone is typed with "+", but the stub's stored body holds it without the "+", as
            // the lookup below shows.
            screen.fill("Bia Teste", "+$phone", "segredo123", "segredo123")
            until { screen.findViewById<View>(R.id.verificationFields).visibility == View.VISIBLE }
            // Setting expiresAt to 0 expires the pending verification. The screen's polling then
            // drops back to the register form with the expiry message.
            CustomerApiStub.verifications.values.first { it.body.get("phone").asString == phone }.expiresAt = 0
            until { screen.findViewById<View>(R.id.registerFields).visibility == View.VISIBLE }
            assertTrue(screen.text(R.id.tvStatus).startsWith("O link de confirmação expirou"))

            // Registering again issues a new code, which is read below.
            screen.click(R.id.btnRegister)
            until { screen.findViewById<View>(R.id.verificationFields).visibility == View.VISIBLE }
            val code = CustomerApiStub.lastCode(phone)!!
            // The stub accepts the right code from a different sender. The screen reports it as a
            // number mismatch and shows a dialog whose content is a WebView.
            assertTrue(CustomerApiStub.whatsappMessage("5521900000000", "VERIFICAR $code"))
            until { screen.text(R.id.tvStatus).contains("diferente do número cadastrado") }
            assertTrue(ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is WebView)
            // The same code from the registered phone completes sign-up.
            CustomerApiStub.whatsappMessage(phone, "VERIFICAR $code")
            started(opens(MainActivity::class.java))
        } finally {
            CustomerApiStub.inboundWhatsapp = false
        }
    }

    @Test
    fun accessDialogDispatchAcceptsOnlyEachModesActions() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Shows a dialog for the mode and dispatches the actions in order. It returns the names of
        // the callbacks that fired, in firing order.
        fun run(mode: Mode, vararg actions: String): String {
            val calls = StringBuilder()
            LoginAccessDialog(activity, mode, { calls.append("login") }, { calls.append("plans") },
                { calls.append("support") }) { calls.append("whatsapp") }.apply { show(); actions.forEach { dispatch(it) } }
            return calls.toString()
        }
        // DEVICE_USED accepts login and plans but ignores support and whatsapp. Once login fires,
        // the later plans does nothing.
        assertEquals("login", run(Mode.DEVICE_USED, "support", "whatsapp", "login", "plans"))
        assertEquals("plans", run(Mode.DEVICE_USED, "plans"))
        // TRIAL_ENDED ignores login but accepts support.
        assertEquals("support", run(Mode.TRIAL_ENDED, "login", "support"))
        assertEquals("whatsapp", run(Mode.PHONE_MISMATCH, "plans", "login", "whatsapp"))
        // close fires no callback, and plans after it is ignored too; afterwards the dialog is no
        // longer showing.
        assertEquals("", run(Mode.TRIAL_ENDED, "close", "plans"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Seeds a customer in CustomerApiStub and stores its token and identity in
     * CustomerSessionStore. It also stores a streaming login in SessionStore, then opens the
     * profile, so sign-out can be checked on both stores.
     */
    private fun seededProfile(email: String): ProfileActivity {
        val token = CustomerApiStub.seedCustomer(email, "segredo123")
        CustomerSessionStore(app).save(CustomerAuthResult(token, null, CustomerIdentity(1, "Cliente Teste", null, email, false), null))
        SessionStore(app).save("usuario", "senha")
        return Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    @Test
    fun signOutFromProfileClearsBothStores() {
        val screen = seededProfile("perfil${unique()}@exemplo.com")
        assertEquals("Cliente Teste", screen.text(R.id.profileName))
        // Sign-out must open LoginActivity and leave both stores empty.
        screen.click(R.id.profileSignOut)
        started(opens(LoginActivity::class.java))
        assertNull(CustomerSessionStore(app).token())
        assertNull(SessionStore(app).get())
    }

    @Test
    fun termsAcceptedThroughTheGateDialog() {
        val email = "termos${unique()}@exemplo.com"
        seededProfile(email)
        // The terms dialog comes up by itself after the profile opens, so the test waits for it.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Walks the dialog breadth-first: each level holds the children of the ViewGroups on the
        // level before. ifEmpty ends the sequence at a level with no children, and flatten yields
        // every view in the dialog.
        val views = generateSequence(listOf<View>(dialog.window!!.decorView)) { level ->
            level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null }
        }.flatten().toList()
        // single fails unless the dialog has exactly one checkbox.
        views.filterIsInstance<CheckBox>().single().isChecked = true
        // CheckBox is a Button subclass, so it is excluded to reach the dialog's first real
        // button.
        views.filterIsInstance<Button>().first { it !is CheckBox }.performClick()
        until { !dialog.isShowing }
        // Acceptance is recorded on the customer's record in CustomerApiStub.
        assertEquals(CustomerApiStub.TERMS_VERSION, CustomerApiStub.customers.values.first { it.email == email }.termsVersion)
    }

    @Test
    fun parseTimeReadsServerIsoTimes() {
        val at = Instant.parse("2026-12-16T21:30:05Z").toEpochMilli()
        // parseTime returns epoch milliseconds.
        assertEquals(at, TrialLifecycle.parseTime("2026-12-16T21:30:05Z"))
        // Digits beyond milliseconds are dropped: .250123 adds 250 ms.
        assertEquals(at + 250, TrialLifecycle.parseTime("2026-12-16T21:30:05.250123Z"))
        // The offset is applied, so the same instant written with -03:00 gives the same value.
        assertEquals(at, TrialLifecycle.parseTime("2026-12-16T18:30:05-03:00"))
        // A space-separated time without a zone is read as UTC.
        assertEquals(at, TrialLifecycle.parseTime("2026-12-16 21:30:05"))
        assertNull(TrialLifecycle.parseTime(null))
        // Unreadable text gives null, just as null input does.
        assertNull(TrialLifecycle.parseTime("amanhã"))
    }
}
