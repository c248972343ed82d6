/*
 * The playback-denied dialog. Variant 4 tells that the free trial has ended, any other (6) that there is
 * no active plan. It offers the plans screen and support and, when the server allows it, the trial
 * challenge: the invites from CustomerApiGateway.trialChallenge, each shared as a link, while the dialog
 * stays open. onDismiss runs on every way the dialog closes.
 */
package com.zalrevan.app.ui.trial

import android.content.Intent
import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.SupportContact
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class DarkzinhoDialog(
    private val activity: AppCompatActivity,
    private val variant: Int,
    private val challengeAllowed: Boolean,
    private val onDismiss: () -> Unit
) {
    fun show() {
        // When the activity is finishing or destroyed, nothing is shown and onDismiss is never
        // called, so the caller gets no dismiss callback in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        val trialEnded = variant == 4
        // Stays empty, under the message, until loadInvites fills it with the hint and one button
        // per invite link.
        val invites = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
        }
        val builder = MaterialAlertDialogBuilder(activity, R.style.Player_Dialog)
            .setTitle(if (trialEnded) R.string.darkzinho_trial_title else R.string.darkzinho_plan_title)
            .setMessage(if (trialEnded) R.string.darkzinho_trial_message else R.string.darkzinho_plan_message)
            .setView(invites)
            .setPositiveButton(R.string.darkzinho_plans) { _, _ ->
                SafeActivityLauncher.launch(activity, Intent(activity, PlansActivity::class.java), "darkzinho_plans")
            }
            .setNeutralButton(R.string.darkzinho_support) { _, _ -> SupportContact.open(activity) }
            .setOnDismissListener { onDismiss() }
        // The challenge button gets its listener after show, so a press keeps the dialog open.
        if (challengeAllowed) builder.setNegativeButton(R.string.darkzinho_challenge, null)
        val dialog = builder.show()
        if (challengeAllowed) {
            // getButton only has a button to return once show has built the dialog, so this must
            // come after builder.show.
            val challenge = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            challenge.setOnClickListener { loadInvites(invites, challenge) }
        }
    }

    private fun loadInvites(container: LinearLayout, challenge: Button) {
        // Without a saved token, only the failure toast shows and the button stays enabled; failed
        // returns Unit, so it can be returned directly.
        val token = CustomerSessionStore(activity).token() ?: return failed()
        // Disabled while the request runs so repeated presses cannot start parallel loads. It is
        // enabled again only on failure; after a success it stays off, so the invites load once.
        challenge.isEnabled = false
        activity.lifecycleScope.launch {
            // Entries that are not objects, or that have a missing, null or blank url, are
            // dropped. For example, [{"url":"a"},{"url":null},"x"] gives ["a"]. A missing invites
            // array or any other exception gives an empty list.
            val links = try {
                CustomerApiGateway.trialChallenge(token).getAsJsonArray("invites")?.mapNotNull {
                    (it as? JsonObject)?.get("url")?.takeUnless { url -> url.isJsonNull }?.asString
                }.orEmpty().filter { it.isNotBlank() }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the activity's lifecycleScope ends the coroutine
                // instead of showing the failure toast.
                throw error
            } catch (_: Exception) {
                emptyList()
            }
            if (links.isEmpty()) {
                challenge.isEnabled = true
                return@launch failed()
            }
            container.removeAllViews()
            container.addView(TextView(activity).apply { setText(R.string.darkzinho_challenge_hint) })
            links.forEachIndexed { index, url ->
                container.addView(Button(activity).apply {
                    // Labels count from 1: the link at index 0 is labelled with 1.
                    text = activity.getString(R.string.darkzinho_invite, index + 1)
                    setOnClickListener { share(url) }
                })
            }
        }
    }

    private fun share(url: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.darkzinho_invite_text, url))
        // The chooser lets the user pick the app to send the text with, and the dialog stays open
        // behind it.
        SafeActivityLauncher.launch(
            activity,
            Intent.createChooser(send, activity.getString(R.string.darkzinho_share)),
            "darkzinho_invite"
        )
    }

    /**
     * Shared by both failure paths: no token, and no usable invite links.
     */
    private fun failed() =
        Toast.makeText(activity, R.string.darkzinho_challenge_failed, Toast.LENGTH_LONG).show()
}
