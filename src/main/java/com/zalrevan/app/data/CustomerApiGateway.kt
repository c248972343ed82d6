/*
 * A singleton gateway to the customer account API: each public call builds a Gson JsonObject body,
 * sends it through a lazily built Retrofit service, passes the reply through unwrap, and maps the
 * JSON into result types with lenient readers that never throw on bad fields. Some bodies get
 * device fingerprint fields through trialEvidence. Registration flows attach an acquisition
 * receipt before the request and complete it only after the reply reports the attribution as
 * bound, so attachOrigin must run before the call and acknowledgeOrigin after it. Tokens and
 * credentials are found by searching the whole reply tree, so differently nested replies still
 * parse.
 */
package com.zalrevan.app.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.BuildConfig
import com.zalrevan.app.ZalrevanApplication
import com.zalrevan.app.ui.trial.TrialInviteUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CustomerApiGateway {
    /**
     * Trimmed and forced to end with a slash, since Retrofit rejects a base URL whose path lacks
     * the trailing slash.
     */
    private val baseUrl = BuildConfig.CUSTOMER_API_BASE_URL
        .trim()
        .let { if (it.endsWith('/')) it else "$it/" }

    /**
     * Kotlin lazy is synchronized by default, so the Retrofit instance is built once, on the first
     * request from any thread.
     */
    private val service: CustomerApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CustomerApiService::class.java)
    }

    /**
     * The body carries only the fingerprint fields.
     */
    suspend fun googleChallenge(): JsonObject =
        unwrap(service.googleChallenge(JsonObject().trialEvidence()))

    suspend fun googleExchange(body: JsonObject): JsonObject =
        unwrap(service.googleExchange(body.trialEvidence()))

    suspend fun googleComplete(body: JsonObject): JsonObject {
        // Only a registration carries the acquisition origin.
        val receipt = if (body.get("action")?.asString == "register") body.attachOrigin() else null
        // attachOrigin and trialEvidence both mutate the same body object, so the sent request
        // holds the receipt and the fingerprint; with a null receipt the reply is returned
        // unchecked.
        return unwrap(service.googleComplete(body.trialEvidence())).acknowledgeOrigin(receipt)
    }

    /**
     * The device token travels as a bearer header; the body holds only fingerprint fields.
     */
    suspend fun googleDevice(token: String): JsonObject =
        unwrap(service.googleDevice(bearer(token), JsonObject().trialEvidence()))

    /**
     * Parses a reply that was already received; no request is made.
     */
    fun googleAuth(json: JsonObject): CustomerAuthResult = parseAuth(json)

    /**
     * A new EmbeddedAcquisition is built on every call, always backed by the application instance.
     */
    internal fun originStore(): EmbeddedAcquisition =
        EmbeddedAcquisition(ZalrevanApplication.instance)

    // Device fingerprint is best effort; failures leave the body unchanged.
    private fun JsonObject.trialEvidence(): JsonObject = apply {
        // runCatching swallows any failure; apply returns the same mutated object, so callers send
        // the body they passed in.
        runCatching { TrialDeviceFingerprint.append(this, ZalrevanApplication.instance) }
    }

    /**
     * start() runs on the IO dispatcher; when it yields null the body is left without
     * acquisition_origin and null is returned, which later makes acknowledgeOrigin a no-op.
     */
    private suspend fun JsonObject.attachOrigin(): String? = withContext(Dispatchers.IO) {
        val receipt = originStore().start()
        if (receipt != null) {
            addProperty("acquisition_origin", receipt)
        }
        receipt
    }

    /**
     * complete() is called only after the reply shows attribution.status equal to "bound"; any
     * other status, or a missing attribution object, raises a 503 and leaves the receipt
     * uncompleted.
     */
    private suspend fun JsonObject.acknowledgeOrigin(receipt: String?): JsonObject {
        if (receipt == null) return this
        if (getAsJsonObject("attribution")?.get("status")?.asString != "bound") {
            throw CustomerApiException(503, "attribution_confirmation_missing")
        }
        withContext(Dispatchers.IO) { originStore().complete(receipt) }
        return this
    }

    /**
     * Returns null without any request when no receipt exists; otherwise the body holds only
     * acquisition_origin, with no fingerprint, and a returned display name is stored before being
     * handed back.
     */
    suspend fun appOriginPreview(): String? {
        val body = JsonObject()
        if (body.attachOrigin() == null) return null
        val name = unwrap(service.appAttribution(body)).get("affiliate_display_name")?.asString
        name?.let { originStore().rememberName(it) }
        return name
    }

    /**
     * The identifier is trimmed but the password is sent exactly as typed.
     */
    suspend fun login(identifier: String, password: String): CustomerAuthResult {
        val body = JsonObject().apply {
            addProperty("identifier", identifier.trim())
            addProperty("password", password)
        }
        return parseAuth(unwrap(service.login(body)))
    }

    suspend fun register(
        name: String,
        phone: String,
        email: String,
        password: String
    ): CustomerRegistrationResult {
        val body = JsonObject().apply {
            addProperty("verification_mode", "whatsapp_inbound")
            addProperty("name", name.trim())
            // normalizePhone strips formatting and may add the country prefix; the email is
            // trimmed and lowercased.
            addProperty("phone", normalizePhone(phone))
            addProperty("email", email.trim().lowercase())
            addProperty("password", password)
        }
        val receipt = body.attachOrigin()
        val result = unwrap(service.register(body.trialEvidence())).acknowledgeOrigin(receipt)
        // Any of four key spellings is accepted at any depth; without one the call fails with 502
        // even though the HTTP request succeeded.
        val token = findString(
            result,
            "request_token",
            "requestToken",
            "verification_token",
            "verificationToken"
        ) ?: throw CustomerApiException(502, "verification_token_missing")
        // verificationDeliveryPending is true only for a present, non-null value that reads as
        // true; a missing or null field gives false.
        return CustomerRegistrationResult(
            requestToken = token,
            message = findString(result, "message"),
            verificationChannel = findString(result, "verification_channel"),
            verificationDeliveryPending = result.get("verification_delivery_pending")
                ?.takeUnless { it.isJsonNull }
                ?.asBoolean == true,
            verificationMode = findString(result, "verification_mode"),
            verificationMessage = findString(result, "verification_message"),
            verificationPhone = findString(result, "verification_phone")
        )
    }

    /**
     * The verification token goes in the body, not in a header.
     */
    suspend fun whatsappStatus(token: String): JsonObject =
        unwrap(
            service.whatsappStatus(
                JsonObject().apply { addProperty("verification_token", token) }.trialEvidence()
            )
        )

    /**
     * Like googleAuth, only parses a JSON object already received.
     */
    fun inboundAuth(json: JsonObject): CustomerAuthResult = parseAuth(json)

    /**
     * No fingerprint is attached here, and if the reply names no token the caller's requestToken
     * is kept.
     */
    suspend fun resendVerification(requestToken: String): CustomerRegistrationResult {
        val body = JsonObject().apply {
            addProperty("request_token", requestToken)
        }
        val result = unwrap(service.resendVerification(body))
        val token = findString(
            result,
            "request_token",
            "requestToken",
            "verification_token",
            "verificationToken"
        ) ?: requestToken
        return CustomerRegistrationResult(
            requestToken = token,
            message = findString(result, "message"),
            verificationChannel = findString(result, "verification_channel"),
            verificationDeliveryPending = result.get("verification_delivery_pending")
                ?.takeUnless { it.isJsonNull }
                ?.asBoolean == true
        )
    }

    suspend fun confirmVerification(requestToken: String, code: String): CustomerAuthResult {
        val body = JsonObject().apply {
            addProperty("request_token", requestToken)
            // Only digits are sent, so "12 34-56" becomes "123456".
            addProperty("code", code.filter(Char::isDigit))
        }
        return parseAuth(unwrap(service.confirmVerification(body.trialEvidence())))
    }

    /**
     * Returns null when no object in the reply holds both a non-blank username and a non-blank
     * password.
     */
    suspend fun access(token: String): SessionStore.Credentials? =
        extractStreamingCredentials(unwrap(service.access(bearer(token))))

    /**
     * A successful reply whose trial.reason is "device_trial_used" is turned into a 409 before any
     * credentials are read.
     */
    suspend fun retryTrial(token: String): SessionStore.Credentials? =
        unwrap(service.retryTrial(bearer(token), JsonObject().trialEvidence()))
            .also { result ->
                if (result.getAsJsonObject("trial")?.get("reason")?.asString == "device_trial_used") {
                    throw CustomerApiException(409, "device_trial_used")
                }
            }
            .let(::extractStreamingCredentials)

    suspend fun plans(token: String): List<CustomerPlan> {
        val result = unwrap(service.plans(bearer(token)))
        // A missing plans array yields an empty list; entries that are not objects, or whose id is
        // not positive, are dropped.
        return (result.getAsJsonArray("plans") ?: JsonArray())
            .mapNotNull { it.asJsonObjectOrNull()?.toPlan() }
    }

    suspend fun subscription(token: String): CustomerSubscription {
        val result = unwrap(service.subscription(bearer(token)))
        // A reply without a subscription object is a 502; missing fields fall back to state
        // "unknown", one connection and false flags.
        val subscription = result.getAsJsonObject("subscription")
            ?: throw CustomerApiException(502, "invalid_subscription_response")
        return CustomerSubscription(
            state = subscription.string("state") ?: "unknown",
            isActive = subscription.bool("is_active"),
            isTrial = subscription.bool("is_trial"),
            expiresAt = subscription.string("expires_at"),
            maxConnections = subscription.int("max_connections", 1),
            allowAdult = subscription.bool("allow_adult"),
            plan = subscription.getAsJsonObject("plan")?.toPlan(),
            lifecycle = subscription.getAsJsonObject("lifecycle")
        )
    }

    /**
     * The reply body is discarded; only an error response, which unwrap throws, reaches the
     * caller.
     */
    suspend fun acknowledgeNotice(token: String, key: String) {
        unwrap(
            service.noticeAck(
                bearer(token),
                JsonObject().apply { addProperty("noticeKey", key) }
            )
        )
    }

    /**
     * Each invite's url is replaced in the returned object when TrialInviteUrl.branded gives a
     * non-null value, and kept otherwise.
     */
    suspend fun trialChallenge(token: String): JsonObject =
        unwrap(service.trialChallenge(bearer(token))).also { result ->
            result.getAsJsonArray("invites")?.forEach { element ->
                val invite = element.asJsonObject
                val inviteUrl = invite["url"]?.asString
                TrialInviteUrl.branded(inviteUrl)?.let { invite.addProperty("url", it) }
            }
        }

    /**
     * Missing fields reach CustomerShareLink.normalize as empty strings, never null.
     */
    suspend fun referral(token: String): CustomerReferralShare =
        unwrap(service.referral(bearer(token))).let { result ->
            CustomerShareLink.normalize(
                code = result.string("code").orEmpty(),
                shareUrl = result.string("share_url").orEmpty(),
                shareText = result.string("share_text").orEmpty()
            )
        }

    /**
     * A missing, zero or negative amount becomes a 502 "coupon_invalid", so callers receive only
     * positive values.
     */
    suspend fun coupon(token: String, planId: Int, code: String): Double =
        unwrap(
            service.coupon(
                bearer(token),
                JsonObject().apply {
                    addProperty("plan_id", planId)
                    addProperty("coupon", code)
                }
            )
        ).get("amount")?.asDouble?.takeIf { it > 0.0 }
            ?: throw CustomerApiException(502, "coupon_invalid")

    /**
     * Returns the request token needed by confirmPassword; a reply without one is a 502.
     */
    suspend fun requestPassword(identifier: String): String =
        unwrap(
            service.passwordRequest(
                JsonObject().apply { addProperty("identifier", identifier.trim()) }
            )
        ).string("request_token")
            ?: throw CustomerApiException(502, "recovery_unavailable")

    /**
     * Unlike confirmVerification, the code is sent unfiltered.
     */
    suspend fun confirmPassword(token: String, code: String, password: String) {
        unwrap(
            service.passwordConfirm(
                JsonObject().apply {
                    addProperty("request_token", token)
                    addProperty("code", code)
                    addProperty("password", password)
                }
            )
        )
    }

    suspend fun cardAction(
        token: String,
        action: String,
        body: JsonObject = JsonObject()
    ): JsonObject {
        // Any other action throws IllegalArgumentException before a request is made.
        require(action in listOf("options", "checkout", "status", "cancel"))
        return unwrap(service.cardAction(bearer(token), action, body))
    }

    suspend fun createPayment(
        token: String,
        planId: Int,
        cpf: String,
        coupon: String = "",
        referralCode: String = ""
    ): CustomerPayment {
        val result = unwrap(
            service.createPayment(
                bearer(token),
                JsonObject().apply {
                    addProperty("plan_id", planId)
                    // Only CPF digits are sent; coupon and referral code go as empty strings when
                    // not given.
                    addProperty("cpf", cpf.filter(Char::isDigit))
                    addProperty("coupon", coupon)
                    addProperty("referral_code", referralCode)
                }
            )
        )
        val payment = result.getAsJsonObject("payment")
            ?: throw CustomerApiException(502, "invalid_payment_response")
        // Here the plan is read from the top level of the reply, next to payment, and the reused
        // flag comes from the reply too.
        return payment.toPayment(result.getAsJsonObject("plan")?.toPlan(), result.bool("reused"))
    }

    suspend fun paymentStatus(token: String, paymentId: String): CustomerPayment {
        val result = unwrap(service.paymentStatus(bearer(token), paymentId))
        val payment = result.getAsJsonObject("payment")
            ?: throw CustomerApiException(502, "invalid_payment_response")
        // Here the plan is read from inside the payment object, and reused stays false.
        return payment.toPayment(payment.getAsJsonObject("plan")?.toPlan())
    }

    suspend fun logout(token: String) {
        // Every failure, including error responses, is swallowed, so logout never throws.
        runCatching { unwrap(service.logout(bearer(token))) }
    }

    private suspend fun unwrap(response: Response<JsonObject>): JsonObject {
        // A successful reply with no body becomes an empty object, so callers see missing fields
        // rather than null.
        if (response.isSuccessful) return response.body() ?: JsonObject()
        val raw = response.errorBody()?.string().orEmpty()
        // The code comes from the error field of a JSON body; a non-JSON body, a non-object or a
        // blank field falls back to the status, so a 404 with an HTML page gives "http_404".
        val code = runCatching {
            JsonParser.parseString(raw).asJsonObject.get("error")?.asString
        }.getOrNull().orEmpty().ifBlank { "http_${response.code()}" }
        throw CustomerApiException(response.code(), code, code)
    }

    /**
     * A missing token is a 502; the customer object and the streaming credentials are optional and
     * may be null.
     */
    private fun parseAuth(json: JsonObject): CustomerAuthResult {
        val token = json.string("token") ?: throw CustomerApiException(502, "auth_token_missing")
        val customerJson = json.getAsJsonObject("customer")
        val customer = customerJson?.let {
            CustomerIdentity(
                id = it.long("id"),
                name = it.string("name"),
                phone = it.string("phone"),
                email = it.string("email"),
                phoneVerified = it.bool("phone_verified")
            )
        }
        return CustomerAuthResult(
            token = token,
            expiresAt = json.string("expires_at"),
            customer = customer,
            streamingCredentials = extractStreamingCredentials(json)
        )
    }

    // Searches the whole tree for the first object holding a non-blank username and password.
    fun extractStreamingCredentials(root: JsonElement?): SessionStore.Credentials? {
        if (root == null || root.isJsonNull) return null
        if (root.isJsonObject) {
            val json = root.asJsonObject
            val username = json.string("username")
            val password = json.string("password")
            if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                return SessionStore.Credentials(username, password)
            }
            // The object itself wins over its children, which are searched in insertion order; in
            // {"a":{"username":"u","password":""},"b":{"username":"v","password":"p"}} the result
            // is v and p.
            json.entrySet().forEach { (_, child) ->
                extractStreamingCredentials(child)?.let { return it }
            }
        } else if (root.isJsonArray) {
            root.asJsonArray.forEach { child ->
                extractStreamingCredentials(child)?.let { return it }
            }
        }
        return null
    }

    // Depth-first lookup of the first non-blank value under any of the given keys.
    private fun findString(root: JsonElement?, vararg names: String): String? {
        // At each object every key is tried, in argument order, before descending, so
        // {"requestToken":"x","data":{"request_token":"y"}} returns "x".
        if (root == null || root.isJsonNull) return null
        if (root.isJsonObject) {
            val json = root.asJsonObject
            names.forEach { name -> json.string(name)?.let { return it } }
            json.entrySet().forEach { (_, child) ->
                findString(child, *names)?.let { return it }
            }
        } else if (root.isJsonArray) {
            root.asJsonArray.forEach { child ->
                findString(child, *names)?.let { return it }
            }
        }
        return null
    }

    // Local numbers with area code get the country prefix 55.
    private fun normalizePhone(value: String): String {
        // "(11) 98765-4321" has 11 digits and becomes "5511987654321"; a number that already has
        // 13 digits is returned as its digits alone.
        val digits = value.filter(Char::isDigit)
        return if (digits.length == 10 || digits.length == 11) "55$digits" else digits
    }

    /**
     * Builds the Authorization header value used by every signed-in call.
     */
    private fun bearer(token: String) = "Bearer $token"

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? =
        takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.toPlan(): CustomerPlan? {
        // A missing or unreadable id reads as 0, so such a plan is dropped; platform falls back
        // from platform to device_type to audience.
        val id = int("id")
        if (id <= 0) return null
        return CustomerPlan(
            id = id,
            name = string("name") ?: "Plano",
            type = string("type"),
            platform = string("platform") ?: string("device_type") ?: string("audience"),
            durationDays = int("duration_days"),
            durationHours = int("duration_hours"),
            price = double("price"),
            maxConnections = int("max_connections", 1),
            allowAdult = bool("allow_adult")
        )
    }

    /**
     * The id prefers payment_id, then id, then an empty string; the status defaults to "pending".
     */
    private fun JsonObject.toPayment(
        plan: CustomerPlan?,
        reused: Boolean = false
    ): CustomerPayment = CustomerPayment(
        id = string("payment_id") ?: string("id").orEmpty(),
        status = string("status") ?: "pending",
        amount = double("amount"),
        pixCode = string("pix_code"),
        pixQrCode = string("pix_qrcode"),
        dueDate = string("due_date"),
        paidAt = string("paid_at"),
        processedAt = string("processed_at"),
        paid = bool("paid"),
        processed = bool("processed"),
        plan = plan,
        reused = reused
    )

    /**
     * Missing, JSON null and blank values give null, and so does an object or array, whose
     * asString throws inside runCatching; numbers come back as their text.
     */
    private fun JsonObject.string(name: String): String? = runCatching {
        val element = get(name)
        if (element == null || element.isJsonNull) null
        else element.asString.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * A missing key, a JSON null or a value that cannot be read as a number all give the fallback.
     */
    private fun JsonObject.int(name: String, fallback: Int = 0): Int =
        runCatching { get(name)?.asInt ?: fallback }.getOrDefault(fallback)

    /**
     * Null when the key is missing; a JSON null or a non-numeric value throws inside runCatching
     * and also gives null.
     */
    private fun JsonObject.long(name: String): Long? = runCatching { get(name)?.asLong }.getOrNull()

    private fun JsonObject.double(name: String, fallback: Double = 0.0): Double =
        runCatching { get(name)?.asDouble ?: fallback }.getOrDefault(fallback)

    /**
     * Booleans are read directly; numbers are true when their integer part is nonzero, so 0.5 is
     * false; strings are true only for "true" in any case or "1"; anything else, or a failed read,
     * is false.
     */
    private fun JsonObject.bool(name: String): Boolean = runCatching {
        val element = get(name) ?: return false
        when {
            element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asInt != 0
            else -> element.asString.equals("true", ignoreCase = true) || element.asString == "1"
        }
    }.getOrDefault(false)
}
