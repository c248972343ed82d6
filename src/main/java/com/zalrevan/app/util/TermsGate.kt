/*
 * The terms gate. check asks the customer API, for a signed-in customer, whether the current terms
 * document still needs acceptance and then shows a plain dialog with the text, a check box and an
 * accept button that runs acceptTerms; confirm records the accepted document on this device and
 * closes the dialog. submitTerms is the blocking POST that acceptTerms runs on the IO dispatcher.
 * Without a customer session nothing is asked.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.BuildConfig
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerSessionStore
import java.io.IOException
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TermsGate {
    private const val PREFERENCES = "zalrevan_terms"
    /** Each activity's dialog on screen, so a second resume does not stack another one. */
    private val open = WeakHashMap<Activity, Dialog>()

    fun check(activity: Activity) {
        val owner = activity as? AppCompatActivity ?: return
        if (open[activity]?.isShowing == true) return
        val store = CustomerSessionStore(activity)
        val token = store.token() ?: return
        owner.lifecycleScope.launch {
            val reply = runCatching {
                withContext(Dispatchers.IO) { termsCall(token, "api/v1/customer/terms", null) }
            }.getOrNull() ?: return@launch
            val doc = reply.optJSONObject("document") ?: return@launch
            if (!reply.optBoolean("required")) return@launch
            // One key per customer and document, so a new version or another account asks again.
            val id = "${store.customerId()}:${doc.optString("version")}:${doc.optString("sha256")}"
            val prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            if (prefs.getBoolean(id, false) || open[activity]?.isShowing == true || activity.isFinishing) return@launch
            show(owner, doc, token, store, id, prefs)
        }
    }

    fun confirm(store: CustomerSessionStore, id: String, prefs: SharedPreferences, dialog: Dialog) {
        // Recorded only while the customer session that accepted is still stored.
        if (store.token() != null) prefs.edit().putBoolean(id, true).apply()
        dialog.dismiss()
    }

    private fun show(
        activity: AppCompatActivity,
        doc: JSONObject,
        token: String,
        store: CustomerSessionStore,
        id: String,
        prefs: SharedPreferences,
    ) {
        val dialog = Dialog(activity)
        val status = TextView(activity).apply { setTextColor(Color.rgb(255, 90, 95)) }
        val check = CheckBox(activity).apply { text = "Li e aceito os termos"; setTextColor(Color.WHITE) }
        val accept = Button(activity).apply { text = "Aceitar e continuar"; isEnabled = false }
        check.setOnCheckedChangeListener { _, checked -> accept.isEnabled = checked }
        accept.setOnClickListener {
            accept.isEnabled = false
            check.isEnabled = false
            status.text = "Salvando…"
            activity.lifecycleScope.launch {
                acceptTerms(doc, status, check, accept, token, store, id, prefs, dialog)
            }
        }
        val body = TextView(activity).apply {
            text = doc.optString("text")
            setTextColor(Color.rgb(179, 184, 196))
        }
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(26, 29, 38))
            setPadding(40, 40, 40, 40)
            addView(TextView(activity).apply {
                text = doc.optString("title").ifBlank { "Termos de uso" }
                textSize = 20f
                setTextColor(Color.WHITE)
            })
            addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(check)
            addView(status)
            addView(accept)
        })
        dialog.setCancelable(false)
        dialog.setOnDismissListener { if (open[activity] === dialog) open.remove(activity) }
        open[activity] = dialog
        dialog.show()
    }
}

private val termsClient by lazy { OkHttpClient() }

/** Blocking; an HTTP error becomes a CustomerApiException with the server's error code. */
private fun termsCall(token: String, path: String, payload: JSONObject?): JSONObject {
    val base = BuildConfig.CUSTOMER_API_BASE_URL.trim().let { if (it.endsWith('/')) it else "$it/" }
    val request = Request.Builder()
        .url(base + path)
        .header("Authorization", "Bearer $token")
        .apply { payload?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
        .build()
    termsClient.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (!response.isSuccessful) {
            val code = json?.optString("error").orEmpty().ifBlank { "http_${response.code}" }
            throw CustomerApiException(response.code, code, code)
        }
        return json ?: throw IOException("invalid_terms_response")
    }
}

fun submitTerms(token: String, payload: JSONObject): JSONObject =
    termsCall(token, "api/v1/customer/terms/accept", payload)
