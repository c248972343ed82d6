/*
 * Adds the device fields by which the customer API allows one free trial per device: the Android
 * ID (when the system gives one), an id made once per install, and the device model.
 */
package com.zalrevan.app.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.JsonObject
import java.util.UUID

object TrialDeviceFingerprint {
    @SuppressLint("HardwareIds")
    fun append(body: JsonObject, context: Context) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) body.addProperty("device_id", androidId)
        body.addProperty("install_id", installId(context))
        body.addProperty("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
    }

    @Synchronized
    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences("trial_device_v1", Context.MODE_PRIVATE)
        prefs.getString("install_id", null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }
    }
}
