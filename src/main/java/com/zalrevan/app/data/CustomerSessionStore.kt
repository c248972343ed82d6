/*
 * Persists a customer's auth token and profile fields in private shared preferences and rebuilds
 * them as a Session. save writes every field in one committed edit, with the token passed through
 * encode, which encrypts it with an AES-GCM key held in the Android keystore on API 23 and up and
 * otherwise stores prefixed Base64. restore checks the active flag, decodes the token by its
 * prefix, and wipes everything through clear when the token is blank or any step throws. clear
 * removes both the preferences and the keystore key, so tokens encrypted before it can no longer
 * be decrypted.
 */
package com.zalrevan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CustomerSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun save(result: CustomerAuthResult): Boolean {
        // A blank token is refused without touching storage, so any earlier session stays in
        // place.
        if (result.token.isBlank()) return false
        // Any exception from encoding or writing becomes false; with no customer, the id is stored
        // as NO_ID and putString with null removes the string keys.
        val committed = runCatching {
            preferences.edit()
                .putString(KEY_TOKEN, encode(result.token))
                .putString(KEY_EXPIRES_AT, result.expiresAt)
                .putLong(KEY_CUSTOMER_ID, result.customer?.id ?: NO_ID)
                .putString(KEY_NAME, result.customer?.name)
                .putString(KEY_PHONE, result.customer?.phone)
                .putString(KEY_EMAIL, result.customer?.email)
                .putBoolean(KEY_ACTIVE, true)
                .commit()
        }.getOrDefault(false)
        return committed
    }

    fun restore(): Session? = runCatching {
        // Checking the flag first means a never-saved or cleared store returns null without
        // touching the keystore.
        if (!preferences.getBoolean(KEY_ACTIVE, false)) return null
        val token = preferences.getString(KEY_TOKEN, null)?.let { decode(it) }.orEmpty()
        // A missing token, or one that decodes to blank, counts as corrupt and wipes every stored
        // field.
        if (token.isBlank()) {
            clear()
            return null
        }
        Session(
            token = token,
            expiresAt = preferences.getString(KEY_EXPIRES_AT, null),
            customerId = preferences.getLong(KEY_CUSTOMER_ID, NO_ID).takeIf { it != NO_ID },
            name = preferences.getString(KEY_NAME, null),
            phone = preferences.getString(KEY_PHONE, null),
            email = preferences.getString(KEY_EMAIL, null),
        )
    }.getOrElse {
        // Failures such as a deleted key or a GCM tag mismatch clear the store, so later calls do
        // not retry the same bad data.
        clear()
        null
    }

    /**
     * Reads the id directly without decoding the token, so it can return a value even where
     * restore would fail and clear the store.
     */
    fun customerId(): Long? = preferences.getLong(KEY_CUSTOMER_ID, NO_ID).takeIf { it != NO_ID }

    /**
     * Goes through restore, so calling it may wipe a corrupt session as a side effect.
     */
    fun token(): String? = restore()?.token

    fun clear() {
        runCatching { preferences.edit().clear().commit() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
                // Once the alias is gone, the next encode makes a fresh key through
                // getOrCreateKey.
                if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
            }
        }
    }

    private fun encode(value: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return legacyEncode(value)
        // Stored as IV followed by ciphertext; falls back to plain Base64 if the keystore fails.
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            }
            val payload = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The keystore supplies a 12-byte IV and doFinal appends a 16-byte tag, so a 20-byte
            // token becomes 48 bytes before Base64.
            ENCRYPTED_PREFIX + Base64.encodeToString(cipher.iv + payload, Base64.NO_WRAP)
        }.getOrElse { legacyEncode(value) }
    }

    private fun legacyEncode(value: String): String =
        LEGACY_PREFIX + Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    private fun decode(value: String): String = when {
        // Values with neither prefix are returned unchanged.
        value.startsWith(ENCRYPTED_PREFIX) -> decrypt(value.removePrefix(ENCRYPTED_PREFIX))
        value.startsWith(LEGACY_PREFIX) -> String(
            Base64.decode(value.removePrefix(LEGACY_PREFIX), Base64.NO_WRAP),
            Charsets.UTF_8,
        )
        else -> value
    }

    private fun decrypt(encodedPayload: String): String {
        // An encrypted value read below API 23 throws here, which restore turns into clear.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { "Encrypted session unsupported" }
        val payload = Base64.decode(encodedPayload, Base64.NO_WRAP)
        // The payload must hold the 12-byte IV and at least one more byte, otherwise
        // IllegalArgumentException is thrown.
        require(payload.size > GCM_IV_LENGTH_BYTES)
        val iv = payload.copyOfRange(0, GCM_IV_LENGTH_BYTES)
        val encrypted = payload.copyOfRange(GCM_IV_LENGTH_BYTES, payload.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCM checks the 128-bit tag in doFinal, so a wrong key or altered bytes throw instead of
        // yielding text.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
        )
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    data class Session(
        val token: String,
        val expiresAt: String?,
        val customerId: Long?,
        val name: String?,
        val phone: String?,
        val email: String?,
    )

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_customer_session_v1"
        private const val KEY_TOKEN = "token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_CUSTOMER_ID = "customer_id"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_ACTIVE = "active"
        /**
         * Long.MIN_VALUE is the sentinel for no id, so that exact value cannot round-trip as a
         * real id.
         */
        private const val NO_ID = Long.MIN_VALUE
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "zalrevan_customer_session_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val LEGACY_PREFIX = "local1:"
        private const val ENCRYPTED_PREFIX = "enc1:"
        private const val GCM_IV_LENGTH_BYTES = 12
        private const val GCM_TAG_LENGTH_BITS = 128
    }
}
