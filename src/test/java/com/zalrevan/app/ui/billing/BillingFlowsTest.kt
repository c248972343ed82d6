/*
 * Plans with a coupon, the card checkout in the browser and its check on return, cancelling
 * automatic renewal and the PIX screen, each run through the app's own activities against the
 * customer stand-in. Only this test code marks a payment or checkout paid.
 */
package com.zalrevan.app.ui.billing

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.ui.search.findText
import com.zalrevan.app.ui.search.signInCustomer
import com.zalrevan.app.ui.search.waitFor
import com.zalrevan.stubs.CustomerApiStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BillingFlowsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waiting for "TV Mensal" to appear means the plan list has arrived from the stub, so callers
     * can look up plans at once.
     */
    private fun openPlans() = Robolectric.buildActivity(PlansActivity::class.java).setup().also { c ->
        waitFor { c.get().artwork.findText("TV Mensal") != null }
    }

    /**
     * Throws if the latest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun plansListedAndCouponApplied() {
        // signInCustomer returns the customer token, which later tests use for direct gateway
        // calls.
        signInCustomer()
        val view = openPlans().get().artwork
        // One purchasable plan per platform: the quarterly TV plan is not offered.
        assertNull(view.findText("TV Trimestral"))
        (view.findText("Celular Mensal")!!.parent as View).performClick()
        // The total shows a comma decimal. 19,90 is the Celular Mensal price before any coupon.
        assertTrue(view.findText("Total:", false)!!.text.endsWith("19,90"))
        view.findText("Tem um cupom? Toque para aplicar")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog's own Apply listener is set once shown
        val dialog = latestAlert()
        val input = dialog.window!!.decorView.findEditText()
        input.setText("ERRADO")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The coupon check runs asynchronously against the stub, so the test waits for the field's
        // error to be set.
        waitFor { input.error != null }
        assertEquals("Cupom inválido, expirado ou não disponível para este plano", input.error.toString())
        // Padded lower-case input is accepted, and the label then shows the code upper-cased.
        input.setText(" zalrevan10 ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
        assertNotNull(view.findText("Cupom ZALREVAN10 aplicado • toque para alterar"))
        // 17,91 is 19,90 less a tenth: 19.90 × 0.9 = 17.91.
        assertTrue(view.findText("Total:", false)!!.text.endsWith("17,91"))
    }

    @Test
    fun cardCheckoutOpensBrowserAndIsCheckedOnReturn() {
        signInCustomer()
        // The controller is kept so the return from the browser can be simulated with pause and
        // resume.
        val controller = openPlans()
        val plans = controller.get()
        plans.artwork.findText("Assinar agora")!!.performClick()
        // The checkout is created asynchronously before the browser intent is fired, hence the
        // wait.
        waitFor { shadowOf(plans).peekNextStartedActivity() != null }
        val browser = shadowOf(plans).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The test relies on the checkout URL ending with the checkout reference, which it uses as
        // a key into CustomerApiStub.checkouts.
        val reference = browser.data!!.lastPathSegment!!
        val pending = plans.getSharedPreferences("pending_checkout", Context.MODE_PRIVATE)
        // Before the browser opens, the plans screen has saved the checkout under "checkout" in
        // the pending_checkout preferences.
        val saved = pending.getString("checkout", null)!!

        // Back from the browser, unpaid: the card screen started with the saved checkout says so.
        controller.pause().resume()
        // The card screen is started with the saved checkout text and plan extras, as it would be
        // on return.
        val card = Robolectric.buildActivity(CardPaymentActivity::class.java, Intent(app, CardPaymentActivity::class.java)
            .putExtra("checkout", saved).putExtra("plan_id", 1).putExtra("plan_name", "TV Mensal")).setup().get()
        waitFor { card.window.decorView.findText("Aguardando a confirmação da Cakto", false) != null }
        card.window.decorView.findText("Continuar na Cakto")!!.performClick()
        // Continuing reopens exactly the URL the plans screen first opened.
        assertEquals(browser.data, shadowOf(card).nextStartedActivity.data)
        // An unpaid check leaves the saved checkout untouched and the stub record unpaid.
        assertEquals(saved, pending.getString("checkout", null))
        assertNull(CustomerApiStub.checkouts[reference]!!.paidAt)

        // Once paid (set here only), the next return confirms it and drops the pending checkout.
        CustomerApiStub.checkouts[reference]!!.paidAt = CustomerApiStub.now()
        // The second resume checks the now-paid checkout, shows the confirmation, and removes the
        // saved checkout.
        controller.pause().resume()
        waitFor { plans.window.decorView.findText("Pagamento confirmado! Seu acesso foi atualizado.") != null }
        assertNull(pending.getString("checkout", null))
    }

    @Test
    fun cancellingAutomaticRenewal() {
        val token = signInCustomer()
        // A card checkout is created directly through the gateway and marked paid, so the customer
        // already has a paid card plan when the plans screen opens.
        val checkout = runBlocking { CustomerApiGateway.cardAction(token, "checkout", JsonObject().apply { addProperty("plan_id", 1) }) }
        val reference = checkout["reference"].asString
        CustomerApiStub.checkouts[reference]!!.paidAt = CustomerApiStub.now()
        val plans = openPlans().get()
        // With a paid checkout, "Assinar agora" opens a dialog instead of the browser.
        plans.artwork.findText("Assinar agora")!!.performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).also { assertEquals("Gerenciar renovação", it.text.toString()) }.performClick()
        // Safe calls, because until the second dialog shows, the latest dialog may still be the
        // first one or have no positive button.
        waitFor { latestAlert().getButton(AlertDialog.BUTTON_POSITIVE)?.text?.toString() == "Cancelar renovação" }
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { plans.window.decorView.findText("Renovação automática cancelada. O período já pago continua válido.") != null }
        // The stub's checkout record is marked cancelled.
        assertTrue(CustomerApiStub.checkouts[reference]!!.cancelled)
    }

    @Test
    fun pixScreenShowsCodeAndQrAndFollowsPayment() {
        val token = signInCustomer()
        // A PIX payment for plan 2, without a coupon, is created by the test and passed to the
        // screen through the intent extras.
        val payment = runBlocking { CustomerApiGateway.createPayment(token, 2, "529.982.247-25") }
        val intent = Intent(app, PaymentActivity::class.java).putExtra("payment_id", payment.id)
            .putExtra("plan_name", "Celular Mensal").putExtra("amount", payment.amount)
            .putExtra("pix_code", payment.pixCode).putExtra("pix_qr", payment.pixQrCode).putExtra("due_date", payment.dueDate)
        val screen = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        val status = screen.findViewById<TextView>(R.id.tvStatus)
        assertEquals(payment.pixCode, screen.findViewById<TextView>(R.id.tvPixCode).text.toString())
        val qr = screen.findViewById<ImageView>(R.id.imgQr)
        // The QR image is visible and has a drawable made from the pix_qr extra.
        assertEquals(View.VISIBLE, qr.visibility)
        assertNotNull(qr.drawable)
        waitFor { status.text.toString() == screen.getString(R.string.payment_waiting) }
        screen.findViewById<View>(R.id.btnCopyPix).performClick()
        // primaryClip!! fails the test if the copy button put nothing on the clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(payment.pixCode, clip.getItemAt(0).text.toString())

        CustomerApiStub.payments[payment.id]!!.paidAt = CustomerApiStub.now()
        // Advancing the main looper's clock by six seconds runs work the screen posted with a
        // delay, so it sees the payment the test just marked paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { status.text.toString() == screen.getString(R.string.payment_approved) }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnFinish).visibility)
        // After approval the finish button shows and the copy button is gone.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnCopyPix).visibility)
    }

    /**
     * Returns the first EditText depth-first. runCatching swallows the error from leaves without
     * one; if the whole tree has none, the top call throws.
     */
    private fun View.findEditText(): EditText = when (this) {
        is EditText -> this
        is ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).findEditText() }.getOrNull() }
        else -> error("no input")
    }
}
