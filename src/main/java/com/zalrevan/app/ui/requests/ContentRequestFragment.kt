/*
 * The request centre: the viewer names a film, series or channel missing from the catalog, with an
 * optional note, and the request goes to the screen API. The server's reply (its "message" when it
 * sends one) is shown under the form, and "Voltar ao início" returns through
 * MainActivity.openHomeFromContentRequest.
 */
package com.zalrevan.app.ui.requests

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Collects a title, a type and an optional note, sends them through ScreenApiGateway.requestTitle
 * and reports the outcome in a single result view. The submit handler disables the button and
 * shows progress, then runs the call on the view lifecycle scope. Its finally block restores both
 * controls whatever happens. Cancellation is rethrown, so leaving the screen ends the call without
 * a failure message.
 */
class ContentRequestFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_content_request, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = view.findViewById<EditText>(R.id.requestTitleInput)
        val note = view.findViewById<EditText>(R.id.requestNoteInput)
        val types = view.findViewById<RadioGroup>(R.id.requestType)
        val send = view.findViewById<MaterialButton>(R.id.requestSend)
        val progress = view.findViewById<ProgressBar>(R.id.requestProgress)
        val result = view.findViewById<TextView>(R.id.requestResult)
        view.findViewById<View>(R.id.requestHome).setOnClickListener {
            (activity as? MainActivity)?.openHomeFromContentRequest()
        }
        send.setOnClickListener {
            // Only the title is required and trimmed; the note is sent untrimmed and may be empty.
            val name = title.text.toString().trim()
            if (name.isEmpty()) {
                show(result, "Digite o nome do filme, série ou canal.", error = true)
                return@setOnClickListener
            }
            // Any other id, including -1 for no selection, sends "movie".
            val type = when (types.checkedRadioButtonId) {
                R.id.requestTypeSeries -> "series"
                R.id.requestTypeLive -> "live"
                else -> "movie"
            }
            send.isEnabled = false
            progress.isVisible = true
            // Hides the previous result so an old message does not linger while the new request
            // runs.
            result.isVisible = false
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val reply = ScreenApiGateway.requestTitle(name, type, note.text.toString())
                    // A message that is missing, not a primitive or blank falls back to the local
                    // thank-you text, with the name quoted.
                    val message = reply.get("message")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
                    show(result, message ?: "Pedido enviado! Avisaremos quando \"$name\" chegar ao catálogo.", error = false)
                    // The fields clear only on success, so after a failed request the text is
                    // still there for another try.
                    title.text = null
                    note.text = null
                    PerformanceTrace.event("content_request_sent", "type=$type")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    PerformanceTrace.error("content_request_failed", error)
                    show(result, "Não foi possível enviar o pedido agora. Tente novamente em instantes.", error = true)
                } finally {
                    send.isEnabled = true
                    progress.isVisible = false
                }
            }
        }
    }

    private fun show(result: TextView, text: String, error: Boolean) {
        result.text = text
        // Error text uses the error colour and success text the primary colour. The view is made
        // visible in both cases.
        result.setTextColor(ContextCompat.getColor(result.context, if (error) R.color.error_cinematic else R.color.text_primary))
        result.isVisible = true
    }
}
