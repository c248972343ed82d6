/*
 * Shows Pix payment instructions for a plan, using the code and QR image passed in the launching
 * intent, and then follows the payment's status. onCreate fills the screen from the extras. When a
 * payment id exists, it calls poll, which launches pollPayment in the activity's lifecycleScope
 * with the stored customer token. renderStatus takes each CustomerPayment handed to it, swaps in a
 * newer Pix code and switches to the approved state once the payment counts as paid. The current
 * code lives in pixCode, which the copy button, the code text and renderStatus all share.
 */
package com.zalrevan.app.ui.billing

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerPayment
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.databinding.ActivityPaymentBinding
import com.zalrevan.app.util.TvActivity
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Cobrança de uma assinatura adquirida no app: instruções de Pix (copia e cola + QR)
 * enquanto acompanha o status do pagamento.
 */
class PaymentActivity : TvActivity() {

    private lateinit var binding: ActivityPaymentBinding
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    internal lateinit var paymentId: String
    /**
     * Starts empty; a blank value keeps the copy button disabled and shows placeholder text
     * instead of a code.
     */
    private var pixCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        paymentId = intent.getStringExtra(EXTRA_PAYMENT_ID).orEmpty()
        pixCode = intent.getStringExtra(EXTRA_PIX_CODE).orEmpty()
        val planName = intent.getStringExtra(EXTRA_PLAN_NAME).orEmpty()
        // A missing amount falls back to 0.0; the pt-BR currency format turns 29.9 into "R$
        // 29,90".
        val amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        val qr = intent.getStringExtra(EXTRA_PIX_QR).orEmpty()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnFinish.setOnClickListener { finish() }
        binding.tvPlan.text = planName
        binding.tvAmount.text = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(amount)
        binding.tvPixCode.text = pixCode.ifBlank { "PIX copia e cola indisponível. Atualize a tela." }
        binding.btnCopyPix.isEnabled = pixCode.isNotBlank()
        binding.btnCopyPix.setOnClickListener { copyPix() }
        renderQr(qr)

        // Without an id there is nothing to follow, so the spinner is hidden and a fixed message
        // is shown instead of polling.
        if (paymentId.isBlank()) {
            binding.progress.visibility = View.GONE
            binding.tvStatus.text = "Não foi possível acompanhar este pagamento."
        } else {
            poll()
        }
    }

    private fun updatePixCode(value: String?) {
        // A null or blank value keeps the earlier code rather than clearing it, so a later empty
        // update never wipes a code already shown.
        if (!value.isNullOrBlank()) pixCode = value
        binding.tvPixCode.text = pixCode.ifBlank { "Aguardando o código Pix…" }
        binding.btnCopyPix.isEnabled = pixCode.isNotBlank()
    }

    private fun copyPix() {
        // Guards the clipboard against an empty code even though the button is disabled in that
        // case.
        if (pixCode.isBlank()) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("PIX TV Dark", pixCode))
        binding.btnCopyPix.text = "Código Pix copiado!"
        Toast.makeText(this, "Código copiado. Cole no Pix Copia e Cola do seu banco.", Toast.LENGTH_LONG).show()
    }

    private fun renderQr(raw: String) {
        if (raw.isBlank()) return
        // Any decode error is swallowed, and a null bitmap is skipped, so the image view keeps
        // whatever the layout set.
        runCatching {
            // Accepts both a data URI and bare Base64: "data:image/png;base64,AAA" becomes "AAA",
            // while text without the marker is used whole; line breaks are removed before
            // decoding.
            val bytes = Base64.decode(raw.substringAfter("base64,", raw).replace("\n", "").trim(), Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                binding.imgQr.setImageBitmap(bitmap)
                binding.imgQr.visibility = View.VISIBLE
            }
        }
    }

    /** Acompanha o pagamento em segundo plano; sem sessão do cliente, não acompanha. */
    private fun poll() {
        // Without a customer token no polling starts, and the status text stays as the layout set
        // it.
        val token = customerStore.token() ?: return
        lifecycleScope.launch { pollPayment(token, this@PaymentActivity) }
    }

    internal fun renderStatus(payment: CustomerPayment) {
        // Only a different, non-blank code replaces the shown one; the button label is then reset
        // because copyPix changed it to the copied message.
        if (!payment.pixCode.isNullOrBlank() && payment.pixCode != pixCode) {
            updatePixCode(payment.pixCode)
            binding.btnCopyPix.setText(R.string.copy_pix)
        }
        // Either flag, or a "received" status in any letter case, counts as approved; this hides
        // the spinner and copy button and shows the finish button.
        if (payment.paid || payment.processed || payment.status.equals("received", true)) {
            binding.progress.visibility = View.GONE
            binding.tvStatus.text = getString(R.string.payment_approved)
            binding.btnFinish.visibility = View.VISIBLE
            binding.btnCopyPix.visibility = View.GONE
        } else {
            binding.tvStatus.text = getString(R.string.payment_waiting)
        }
    }

    /**
     * Intent extra keys under which the starting intent passes the payment data.
     */
    companion object {
        const val EXTRA_PAYMENT_ID = "payment_id"
        const val EXTRA_PIX_CODE = "pix_code"
        const val EXTRA_PLAN_NAME = "plan_name"
        const val EXTRA_AMOUNT = "amount"
        const val EXTRA_PIX_QR = "pix_qr"
        const val EXTRA_DUE_DATE = "due_date"
    }
}
