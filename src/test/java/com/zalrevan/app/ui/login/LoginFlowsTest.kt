/*
 * Sign-in jobs through the activities as Robolectric starts them, against the stand-ins: sign in
 * from the launcher, sign up with the issued code, password recovery, the Google pilot.
 */
package com.zalrevan.app.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.testing.StandIns
import com.zalrevan.stubs.CustomerApiStub
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, moving its clock so polling delays pass, until [done] holds. */
internal fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // Polls done before each step, so a condition that already holds returns at once without
    // idling. The deadline is wall-clock time, and check throws IllegalStateException with "timed
    // out" once it passes. With the 15 000 ms default and 20 ms sleeps there are at most about 750
    // passes, and fewer when idling itself takes time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Moves the paused main looper's clock on by 500 ms and runs every task due by then, so
        // delayed polling in the screens fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The real sleep gives work on other threads time to finish before the next pass.
        Thread.sleep(20)
    }
}

/** Waits for the next started activity whose component or action matches. */
internal fun started(match: (Intent) -> Boolean): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    // Drains nextStartedActivity until it returns null or a match turns up. Non-matching intents
    // queued before the match are consumed and lost; those after it stay queued for the next call.
    until { generateSequence { app.nextStartedActivity }.firstOrNull(match)?.also { found = it } != null }
    // Not null here, because until only returns once the lambda has set found.
    return found!!
}

/**
 * Matches explicit intents by class name; an intent without a component never matches.
 */
internal fun opens(cls: Class<*>) = { i: Intent -> i.component?.className == cls.name }
/**
 * Keeps the last eight decimal digits of nanoTime, zero-padded: a remainder of 4567 gives
 * "00004567". Emails and phone numbers built from it vary between calls.
 */
internal fun unique() = (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
internal fun Activity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
internal fun Activity.type(id: Int, value: String) = findViewById<android.widget.EditText>(id).setText(value)
internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()

@RunWith(RobolectricTestRunner::class)
class LoginFlowsTest {
    private val app = RuntimeEnvironment.getApplication()

    // Runs for every test, since JUnit creates a new instance per test method.
    init { StandIns.ensureStarted() }

    // setup() takes the activity through create, start, resume and visible; a null intent lets
    // Robolectric supply a default one.
    private fun login(intent: Intent? = null) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    @Test
    fun signInFromLauncherRefusesEmptyAndWrongThenReachesMain() {
        val email = "login${unique()}@exemplo.com"
        CustomerApiStub.seedCustomer(email, "senhaCerta1")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // Builds the screen from the intent MainActivity started, so with no stored session the
        // launcher path has to lead here.
        val screen = login(started(opens(LoginActivity::class.java)))
        screen.type(R.id.etUsername, email)
        screen.click(R.id.btnLogin)
        // Checked without waiting: an empty password is refused on the click itself.
        assertEquals("Informe sua senha.", screen.text(R.id.tvError))
        screen.type(R.id.etPassword, "errada123")
        screen.click(R.id.btnLogin)
        // A wrong password is refused only after the server answers, so the looper has to run
        // until the message appears.
        until { screen.text(R.id.tvError) == "E-mail, celular ou senha incorretos." }
        screen.type(R.id.etPassword, "senhaCerta1")
        screen.click(R.id.btnLogin)
        // Success means MainActivity is started and is not finishing.
        val main = Robolectric.buildActivity(MainActivity::class.java, started(opens(MainActivity::class.java))).setup().get()
        assertFalse(main.isFinishing)
    }

    @Test
    fun signUpWithIssuedCodeReachesMain() {
        val screen = login()
        screen.click(R.id.btnCreateAccount)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started(opens(RegisterActivity::class.java))).setup().get()
        // Eleven digits: "119" plus the eight-digit unique suffix.
        val phone = "119${unique()}"
        register.type(R.id.etName, "Maria Teste")
        register.type(R.id.etPhone, phone)
        register.type(R.id.etEmail, "maria${unique()}@exemplo.com")
        register.type(R.id.etPassword, "segredo123")
        register.type(R.id.etPasswordConfirm, "segredo123")
        register.click(R.id.btnRegister)
        // The verification fields appear only after the register call answers.
        until { register.findViewById<View>(R.id.verificationFields).visibility == View.VISIBLE }
        // Five digits are refused locally with the six-digit message, before any verify call.
        register.type(R.id.etCode, "12345")
        register.click(R.id.btnVerify)
        assertEquals("Digite o código de 6 dígitos.", register.text(R.id.tvStatus))
        // CustomerApiStub keys the issued code by the phone with "55" in front; !! fails the test
        // if no code was issued.
        register.type(R.id.etCode, CustomerApiStub.lastCode("55$phone")!!)
        register.click(R.id.btnVerify)
        started(opens(MainActivity::class.java))
    }

    // The recover button switches the same screen into a reset mode. In that mode etUsername takes
    // the emailed code and etPassword the new password, and the button's label marks the mode.
    @Test
    fun passwordRecoverySetsNewPassword() {
        val email = "rec${unique()}@exemplo.com"
        CustomerApiStub.seedCustomer(email, "antiga123")
        val screen = login()
        screen.type(R.id.etUsername, email)
        screen.click(R.id.btnRecoverPassword)
        until { screen.text(R.id.btnRecoverPassword) == "Salvar nova senha" }
        // A three-character code is refused locally.
        screen.type(R.id.etUsername, "123")
        screen.type(R.id.etPassword, "novaSenha123")
        screen.click(R.id.btnRecoverPassword)
        assertEquals("Digite o código de 6 dígitos.", screen.text(R.id.tvError))
        screen.type(R.id.etUsername, CustomerApiStub.lastCode(email)!!)
        screen.type(R.id.etPassword, "novaSenha123")
        screen.click(R.id.btnRecoverPassword)
        until { screen.text(R.id.tvPreparation) == "Senha alterada. Entre com a nova senha." }
        // After the reset the username field holds the email again, ready for signing in.
        assertEquals(email, screen.text(R.id.etUsername))
        screen.type(R.id.etPassword, "novaSenha123")
        screen.click(R.id.btnLogin)
        started(opens(MainActivity::class.java))
    }

    @Test
    fun googlePilotApprovedInBrowserReachesMain() {
        val screen = login()
        screen.click(R.id.btnGoogle)
        // The Google button opens a page through ACTION_VIEW. Its URL must already carry a query
        // string, since the email is appended with "&".
        val page = started { it.action == Intent.ACTION_VIEW }.dataString!!
        // This test is the browser: opening the page approves the Google account.
        URL("$page&email=g${unique()}@gmail.com").readText()
        // The screen notices the approval by itself and opens MainActivity.
        started(opens(MainActivity::class.java))
    }
}
