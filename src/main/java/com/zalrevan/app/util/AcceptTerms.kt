/*
 * Sends the user's acceptance of a terms document to the server and, on a confirmed reply, hands
 * off to TermsGate.confirm. Any failure leaves the dialog open with its controls restored so the
 * user can retry.
 */
package com.zalrevan.app.util

import android.app.Dialog
import android.content.SharedPreferences
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.zalrevan.app.BuildConfig
import com.zalrevan.app.data.CustomerSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun acceptTerms(
    doc: JSONObject,
    status: TextView,
    check: CheckBox,
    accept: Button,
    token: String,
    store: CustomerSessionStore,
    id: String,
    prefs: SharedPreferences,
    dialog: Dialog,
) {
    try {
        // Ties the acceptance to the document's version and sha256. The source is tv when the
        // application ID ends in .tv, else mobile.
        val payload = JSONObject()
            .put("accepted", true)
            .put("version", doc.getString("version"))
            .put("sha256", doc.getString("sha256"))
            .put("source", if (BuildConfig.APPLICATION_ID.endsWith(".tv")) "tv" else "mobile")
        val response = withContext(Dispatchers.IO) { submitTerms(token, payload) }
        // A reply without accepted set to true throws here and lands in the retry branch.
        require(response.optBoolean("accepted"))
        TermsGate.confirm(store, id, prefs, dialog)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        status.text = "Não foi possível salvar. Tente novamente."
        check.isEnabled = true
        // The button is re-enabled only while the box is still checked.
        accept.isEnabled = check.isChecked
    }
}
