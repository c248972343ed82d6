/*
 * Shows a full-screen dialog whose only content is a WebView on a bundled HTML page, and turns
 * presses on that page into one of the caller's callbacks. When the page finishes loading,
 * renderScript picks a JavaScript render call from the mode. The page reports presses through the
 * DarkLogin bridge, which hops to the UI thread and calls dispatch. dispatch accepts only actions
 * valid for the mode and runs at most one callback. Every dismissal sets consumed, destroys the
 * WebView and removes the lifecycle observer, and activity destruction dismisses the dialog
 * through onDestroy.
 */
package com.zalrevan.app.ui.trial

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import org.json.JSONObject

class LoginAccessDialog(
    private val activity: AppCompatActivity,
    private val mode: Mode,
    private val onLogin: () -> Unit,
    private val onPlans: () -> Unit,
    private val onSupport: () -> Unit,
    private val registeredSuffix: String? = null,
    private val senderSuffix: String? = null,
    private val onRetryWhatsapp: () -> Unit = {}
) : DefaultLifecycleObserver {
    // TRIAL_ENDED accepts close, plans and support; DEVICE_USED accepts close, plans and login;
    // PHONE_MISMATCH accepts only close and whatsapp.
    enum class Mode { TRIAL_ENDED, DEVICE_USED, PHONE_MISMATCH }

    private val dialog = Dialog(activity)
    // Set by the first accepted action or by any dismissal, so later presses from the page are
    // ignored.
    private var consumed = false
    private var web: WebView? = null

    fun show() {
        // Returns before creating the WebView or adding the observer when the activity is
        // finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        val webView = WebView(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.allowContentAccess = false
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            // File access stays on for the asset page while network loads are blocked, so the page
            // can use only bundled resources.
            settings.blockNetworkLoads = true
            settings.useWideViewPort = true
            // The bridge name must match both the page's script and the removal in the dismiss
            // listener.
            addJavascriptInterface(Bridge(), "DarkLogin")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // A page that finishes after dismissal gets no render call.
                    if (dialog.isShowing) view?.evaluateJavascript(renderScript(), null)
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
            }
        }
        web = webView

        dialog.setContentView(webView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.78f)
        }
        // Runs for every dismissal path: onDestroy, dismiss() and dispatch.
        dialog.setOnDismissListener {
            consumed = true
            web?.run {
                removeJavascriptInterface("DarkLogin")
                stopLoading()
                destroy()
            }
            web = null
            activity.lifecycle.removeObserver(this)
        }

        // Registered before showing, so destroying the activity always dismisses the dialog.
        activity.lifecycle.addObserver(this)
        dialog.show()
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Loaded last, after show, so onPageFinished sees the dialog showing.
        webView.loadUrl("file:///android_asset/darkzinho/login-popup.html")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        dialog.dismiss()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    // For example, PHONE_MISMATCH with suffixes "12345" and null gives renderMismatch("•• •••••
    // 12345","Final indisponível"), each argument quoted and escaped by JSONObject.quote. Other
    // modes give render('used') or render('ended').
    internal fun renderScript(): String {
        if (mode == Mode.PHONE_MISMATCH) {
            val registered = maskPhone(registeredSuffix)
            val sender = maskPhone(senderSuffix)
            return "renderMismatch(${JSONObject.quote(registered)},${JSONObject.quote(sender)})"
        }
        val state = if (mode == Mode.DEVICE_USED) "used" else "ended"
        return "render('$state')"
    }

    // Only a suffix of exactly five ASCII digits is shown after the mask; null, "1234" or "12a45"
    // yield the fallback text.
    internal fun maskPhone(suffix: String?): String {
        val verified = suffix?.takeIf { value -> value.matches(Regex("[0-9]{5}")) }
            ?: return "Final indisponível"
        return "•• ••••• $verified"
    }

    internal fun dispatch(action: String) {
        // The dialog is dismissed before any callback runs, so a callback can open other UI
        // without this dialog on top.
        if (consumed || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
        if (mode == Mode.PHONE_MISMATCH) {
            if (action !in setOf("close", "whatsapp")) return
            consumed = true
            dialog.dismiss()
            if (action == "whatsapp") onRetryWhatsapp()
            return
        }
        // Rejects unknown actions, login outside DEVICE_USED and support outside TRIAL_ENDED;
        // close only dismisses.
        if (action !in setOf("close", "plans", "login", "support") ||
            action == "login" && mode != Mode.DEVICE_USED ||
            action == "support" && mode != Mode.TRIAL_ENDED
        ) return
        consumed = true
        dialog.dismiss()
        when (action) {
            "plans" -> onPlans()
            "login" -> onLogin()
            "support" -> onSupport()
        }
    }

    inner class Bridge {
        @JavascriptInterface
        fun perform(action: String) {
            // JavaScript interface methods run off the main thread, so dispatch is posted to the
            // UI thread, where the dialog and consumed are touched.
            activity.runOnUiThread { dispatch(action) }
        }
    }
}
