/*
 * A stand-in for the customer sign-in and billing service (the "customer API" that CustomerApiGateway
 * calls), for tests and the start command. It serves every CustomerApiService endpoint, plus the terms
 * endpoints, at the paths Retrofit uses under /zalrevan-admin-api/, on the loopback port that the
 * debug BuildConfig names. All state is in memory: accounts with checked passwords, verifications
 * with a fresh random 6-digit code each (printed to the log), session tokens (a bad or missing one
 * gets 401), one trial of its own length (5 h) per account and per device that follows this stand-in's
 * own clock (now()), plans and one coupon, PIX payments and card checkouts that stay unpaid. The
 * content stand-in asks it, through streamingSubscription, for the state of a streaming login's owner.
 * It also plays the parts of WhatsApp (whatsappMessage) and of Google (the approve page) plainly.
 * Test code may read or change the state (payments, checkouts, verifications, inboundWhatsapp);
 * nothing over HTTP marks anything paid.
 */
package com.zalrevan.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

object CustomerApiStub {
    const val COUPON = "ZALREVAN10"           // 10% off any plan
    const val SUPPORT_WHATSAPP = "5585900000000"
    const val TERMS_VERSION = "2026-01"
    const val TERMS_TEXT = "Termos de uso da ZALREVAN: o acesso é pessoal e limitado às conexões do plano."
    private const val BASE = "/zalrevan-admin-api/"
    private const val API = "api/v1/customer/"
    private const val TRIAL_HOURS = 5
    private val AFFILIATES = mapOf("PARCEIRO01" to "Parceiro Exemplo")

    /** When true, a registration that asks for whatsapp_inbound gets the inbound WhatsApp mode. */
    @Volatile var inboundWhatsapp = false
    fun now(): Long = System.currentTimeMillis()

    class Plan(val id: Int, val name: String, val platform: String, val days: Int, val price: Double, val connections: Int)
    val plans = listOf(
        Plan(1, "TV Mensal", "tv", 30, 34.90, 2),
        Plan(2, "Celular Mensal", "mobile", 30, 19.90, 1),
        Plan(3, "TV Trimestral", "tv", 90, 89.90, 2),
    )

    class Customer(val id: Long, var name: String, val email: String, val phone: String?, var password: String?) {
        var trialStart: Long? = null
        var streaming: Pair<String, String>? = null
        var termsVersion: String? = null
        var referredBy: Long? = null
        val referralCode = "ZR$id"
        val invites = mutableListOf<String>()
        val notices = mutableSetOf<String>()
    }

    class Verification(val token: String, val kind: String, val body: JsonObject, val customerId: Long?) {
        var code = ""; var expiresAt = 0L; var sentAt = 0L; var attempts = 0
        var inbound = false; var state = "pending"; var senderPhone: String? = null
    }

    class Payment(val id: String, val customerId: Long, val plan: Plan, val amount: Double, val pixCode: String, val dueDate: String) {
        @Volatile var paidAt: Long? = null
    }

    class Checkout(val reference: String, val customerId: Long, val plan: Plan, val amount: Double) {
        @Volatile var paidAt: Long? = null
        @Volatile var cancelled = false
    }

    private class GoogleFlow(val deviceToken: String, val userCode: String, val expiresAt: Long) {
        var email: String? = null; var name: String? = null
        var exchangeCode: String? = null; var completionToken: String? = null
    }

    private class Fail(val status: Int, val code: String) : Exception(code)

    val customers = ConcurrentHashMap<Long, Customer>()
    val verifications = ConcurrentHashMap<String, Verification>()
    val payments = ConcurrentHashMap<String, Payment>()
    val checkouts = ConcurrentHashMap<String, Checkout>()
    private val sessions = ConcurrentHashMap<String, Pair<Long, Long>>()   // token -> customer id, expiry
    private val trialDevices = ConcurrentHashMap<String, Long>()           // device key -> customer id
    private val googleFlows = ConcurrentHashMap<String, GoogleFlow>()
    private val lastCodes = ConcurrentHashMap<String, String>()
    private val ids = AtomicLong(1000)
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var origin = ""

    @Synchronized
    fun start(port: Int = 18081) {
        if (server != null) return
        origin = "http://127.0.0.1:$port"
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> serve(exchange) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "customer-api-stub").apply { isDaemon = true } }
            start()
        }
        println("CustomerApiStub: ouvindo em $origin$BASE")
    }

    /** The last verification code issued for a phone (digits) or an e-mail. */
    fun lastCode(phoneOrEmail: String): String? = lastCodes[key(phoneOrEmail)]

    /** Plays WhatsApp: a message [text] arrives from [fromPhone]; it confirms the inbound request whose code it holds. */
    @Synchronized
    fun whatsappMessage(fromPhone: String, text: String): Boolean {
        val v = verifications.values.firstOrNull { it.inbound && it.state != "confirmed" && text.contains(it.code) } ?: return false
        v.senderPhone = fromPhone.filter(Char::isDigit)
        v.state = if (v.senderPhone == v.body.str("phone")) "confirmed" else "phone_mismatch"
        return true
    }

    /** A verified customer with a running trial, for tests that start signed in; returns a session token. */
    @Synchronized
    fun seedCustomer(email: String, password: String, phone: String? = null, trial: Boolean = true): String {
        val customer = Customer(ids.incrementAndGet(), "Cliente Teste", email.lowercase(), phone?.filter(Char::isDigit), password)
        if (trial) customer.trialStart = now()
        customers[customer.id] = customer
        return newSession(customer)
    }

    private fun serve(exchange: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val reply = try {
            val path = exchange.requestURI.path
            if (!path.startsWith(BASE)) throw Fail(404, "not_found")
            val rest = path.removePrefix(BASE)
            if (rest.startsWith(API) && rest != API + "google-pilot/approve") {
                val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (raw.isBlank()) JsonObject() else runCatching { JsonParser.parseString(raw).asJsonObject }
                    .getOrElse { throw Fail(400, "invalid_json") }
                synchronized(this) { route(exchange, rest.removePrefix(API), body) }
            } else {
                type = "text/html; charset=utf-8"
                synchronized(this) { page(exchange, rest) }
            }
        } catch (fail: Fail) {
            status = fail.status
            JsonObject().apply { addProperty("error", fail.code) }.toString()
        } catch (error: Exception) {
            status = 500
            JsonObject().apply { addProperty("error", "server_error") }.toString()
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, route: String, body: JsonObject): String {
        val method = exchange.requestMethod
        fun customer(): Customer = auth(exchange)
        val reply: JsonElement = when {
            method == "POST" && route == "register" -> register(body)
            method == "POST" && route == "verification/resend" -> resend(body)
            method == "POST" && route == "verification/whatsapp-status" -> whatsappStatus(body)
            method == "POST" && route == "verification/confirm" -> confirm(body)
            method == "POST" && route == "password/request" -> passwordRequest(body)
            method == "POST" && route == "password/confirm" -> passwordConfirm(body)
            method == "POST" && route == "login" -> login(body)
            method == "POST" && route == "app-attribution/resolve" ->
                obj("affiliate_display_name" to (AFFILIATES[body.str("acquisition_origin")] ?: throw Fail(404, "attribution_invalid")))
            method == "POST" && route.startsWith("google-pilot/") -> google(exchange, route.removePrefix("google-pilot/"), body)
            method == "POST" && route == "logout" -> { customer(); sessions.remove(bearer(exchange)); obj("ok" to true) }
            method == "GET" && route == "access" -> access(customer())
            method == "GET" && route == "subscription" -> obj("subscription" to subscription(customer()))
            method == "POST" && route == "notice-ack" -> {
                val key = body.str("noticeKey") ?: throw Fail(400, "invalid_notice")
                customer().notices += key; obj("ok" to true)
            }
            method == "POST" && route.startsWith("mobile-card/") -> card(customer(), route.removePrefix("mobile-card/"), body)
            method == "GET" && route == "plans" -> { customer(); obj("plans" to JsonArray().apply { plans.forEach { add(planJson(it)) } }) }
            method == "POST" && route == "payment" -> createPayment(customer(), body)
            method == "GET" && route.matches(Regex("payments/[^/]+/status")) -> {
                val payment = payments[route.split('/')[1]]?.takeIf { it.customerId == customer().id }
                    ?: throw Fail(404, "payment_not_found")
                obj("payment" to paymentJson(payment).apply { add("plan", planJson(payment.plan)) })
            }
            method == "POST" && route == "trial-challenge" -> trialChallenge(customer())
            method == "POST" && route == "trial/retry" -> retryTrial(customer(), body)
            method == "POST" && route == "coupon" -> {
                customer()
                obj("amount" to couponPrice(plan(body), body.str("coupon") ?: throw Fail(400, "coupon_invalid")))
            }
            method == "POST" && route == "referral" -> customer().let {
                val url = "$origin${BASE}r/${it.referralCode}"
                obj("code" to it.referralCode, "share_url" to url, "share_text" to "Assine a ZALREVAN com meu código ${it.referralCode}: $url")
            }
            method == "GET" && route == "terms" -> customer().let {
                obj("required" to (it.termsVersion != TERMS_VERSION), "document" to obj(
                    "version" to TERMS_VERSION, "sha256" to sha256(TERMS_TEXT), "title" to "Termos de uso", "text" to TERMS_TEXT))
            }
            method == "POST" && route == "terms/accept" -> {
                val c = customer()
                if (body.get("accepted")?.asBoolean != true) throw Fail(400, "invalid_terms")
                if (body.str("version") != TERMS_VERSION || body.str("sha256") != sha256(TERMS_TEXT)) throw Fail(409, "terms_outdated")
                c.termsVersion = TERMS_VERSION; obj("accepted" to true, "version" to TERMS_VERSION)
            }
            else -> throw Fail(404, "not_found")
        }
        return reply.toString()
    }

    // ---- sign-up, verification, password, login ----

    private fun register(body: JsonObject): JsonObject {
        val name = body.str("name")?.takeIf { it.length >= 2 } ?: throw Fail(400, "invalid_name")
        val phone = body.str("phone")?.filter(Char::isDigit)?.takeIf { it.length in 10..15 } ?: throw Fail(400, "invalid_phone")
        val email = body.str("email")?.lowercase()?.takeIf { it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) }
            ?: throw Fail(400, "invalid_email")
        if (body.str("password").orEmpty().length !in 8..128) throw Fail(400, "invalid_password")
        if (customers.values.any { it.email == email }) throw Fail(409, "email_already_registered")
        if (customers.values.any { it.phone == phone }) throw Fail(409, "phone_already_registered")
        val attribution = attribution(body)
        body.addProperty("name", name); body.addProperty("phone", phone); body.addProperty("email", email)
        val v = Verification(token(), "register", body, null)
        v.inbound = inboundWhatsapp && body.str("verification_mode") == "whatsapp_inbound"
        issueCode(v, phone, email)
        verifications[v.token] = v
        return obj(
            "request_token" to v.token,
            "verification_mode" to if (v.inbound) "inbound" else "code",
            "verification_channel" to "whatsapp",
            "verification_delivery_pending" to false,
            "message" to if (v.inbound) "Envie a mensagem pelo WhatsApp para confirmar." else "Enviamos um código pelo WhatsApp.",
            "verification_phone" to if (v.inbound) SUPPORT_WHATSAPP else null,
            "verification_message" to if (v.inbound) "VERIFICAR ${v.code}" else null,
            "attribution" to attribution,
        )
    }

    private fun resend(body: JsonObject): JsonObject {
        val v = pending(body.str("request_token"), "register")
        if (now() - v.sentAt < 30_000) throw Fail(429, "verification_rate_limited")
        issueCode(v, v.body.str("phone")!!, v.body.str("email")!!)
        return obj("request_token" to v.token, "verification_channel" to "whatsapp", "verification_delivery_pending" to false,
            "message" to "Enviamos um novo código pelo WhatsApp.")
    }

    private fun confirm(body: JsonObject): JsonObject {
        val v = pending(body.str("request_token"), "register")
        checkCode(v, body.str("code"))
        return completeRegistration(v, body)
    }

    private fun whatsappStatus(body: JsonObject): JsonObject {
        val v = pending(body.str("verification_token"), "register")
        return when (v.state) {
            "confirmed" -> completeRegistration(v, body).apply { addProperty("state", "confirmed") }
            "phone_mismatch" -> obj("state" to "phone_mismatch",
                "registered_suffix" to v.body.str("phone")!!.takeLast(5), "sender_suffix" to v.senderPhone!!.takeLast(5))
            else -> obj("state" to "pending")
        }
    }

    private fun passwordRequest(body: JsonObject): JsonObject {
        val c = find(body.str("identifier")) ?: throw Fail(404, "account_not_found")
        val v = Verification(token(), "password", body, c.id)
        issueCode(v, c.phone ?: c.email, c.email)
        verifications[v.token] = v
        return obj("request_token" to v.token, "message" to "Enviamos um código para redefinir a senha.")
    }

    private fun passwordConfirm(body: JsonObject): JsonObject {
        val v = pending(body.str("request_token"), "password")
        checkCode(v, body.str("code"))
        val password = body.str("password")?.takeIf { it.length in 8..128 } ?: throw Fail(400, "invalid_password")
        customers.getValue(v.customerId!!).password = password
        verifications.remove(v.token)
        return obj("ok" to true)
    }

    private fun login(body: JsonObject): JsonObject {
        val c = find(body.str("identifier"))
        if (c?.password == null || c.password != body.get("password")?.asString) throw Fail(401, "invalid_credentials")
        return authJson(c)
    }

    private fun issueCode(v: Verification, vararg targets: String) {
        v.code = (random.nextInt(900_000) + 100_000).toString()
        v.sentAt = now(); v.expiresAt = now() + 10 * 60_000; v.attempts = 0
        targets.forEach { lastCodes[key(it)] = v.code }
        println("CustomerApiStub: código ${v.code} (${v.kind}) para ${targets.joinToString(" / ")}")
    }

    private fun pending(token: String?, kind: String): Verification {
        val v = verifications[token.orEmpty()]?.takeIf { it.kind == kind } ?: throw Fail(404, "invalid_verification")
        if (now() > v.expiresAt) throw Fail(410, "verification_expired")
        return v
    }

    private fun checkCode(v: Verification, code: String?) {
        if (v.attempts >= 5) throw Fail(429, "too_many_attempts")
        if (code != v.code) { v.attempts++; throw Fail(400, "invalid_code") }
    }

    // Creates the account, decides its trial by device, and signs it in.
    private fun completeRegistration(v: Verification, body: JsonObject): JsonObject {
        val b = v.body
        if (customers.values.any { it.email == b.str("email") || it.phone == b.str("phone") }) throw Fail(409, "account_exists")
        verifications.remove(v.token)
        val c = Customer(ids.incrementAndGet(), b.str("name")!!, b.str("email")!!, b.str("phone"), b.str("password"))
        customers[c.id] = c
        return authJson(c).apply {
            add("trial", grantTrial(c, deviceKey(body) ?: deviceKey(b)))
            c.streaming?.let { add("access", credentials(c)) }
            attribution(b)?.let { add("attribution", it) }
        }
    }

    // ---- Google pilot: the stand-in also plays Google's sign-in page ----

    private fun google(exchange: HttpExchange, step: String, body: JsonObject): JsonObject = when (step) {
        "challenge" -> {
            val flow = GoogleFlow(token(), (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString(""), now() + 10 * 60_000)
            googleFlows[flow.deviceToken] = flow
            obj("device_token" to flow.deviceToken, "user_code" to flow.userCode, "interval" to 5, "expires_in" to 600,
                "verification_url" to "$origin$BASE${API}google-pilot/approve?user_code=${flow.userCode}")
        }
        "device" -> {
            val flow = googleFlows[bearer(exchange)] ?: throw Fail(401, "unauthorized")
            if (now() > flow.expiresAt) throw Fail(410, "google_device_expired")
            if (flow.email == null) obj("state" to "pending")
            else obj("state" to "approved", "exchange_code" to (flow.exchangeCode ?: token().also { flow.exchangeCode = it }))
        }
        "exchange" -> {
            val flow = googleFlows.values.firstOrNull { it.exchangeCode != null && it.exchangeCode == body.str("exchange_code") }
                ?: throw Fail(400, "invalid_exchange_code")
            flow.exchangeCode = ""   // single use
            flow.completionToken = token()
            obj("account" to if (customers.values.any { it.email == flow.email }) "existing" else "new",
                "completion_token" to flow.completionToken, "email" to flow.email, "name" to flow.name)
        }
        "complete" -> {
            val flow = googleFlows.values.firstOrNull { it.completionToken != null && it.completionToken == body.str("completion_token") }
                ?: throw Fail(400, "invalid_completion_token")
            googleFlows.remove(flow.deviceToken)
            val existing = customers.values.firstOrNull { it.email == flow.email }
            when (body.str("action")) {
                "login" -> authJson(existing ?: throw Fail(404, "account_not_found"))
                "register" -> {
                    if (existing != null) throw Fail(409, "email_already_registered")
                    val c = Customer(ids.incrementAndGet(), flow.name!!, flow.email!!, null, null)
                    customers[c.id] = c
                    val attribution = attribution(body)
                    authJson(c).apply {
                        add("trial", grantTrial(c, deviceKey(body)))
                        c.streaming?.let { add("access", credentials(c)) }
                        attribution?.let { add("attribution", it) }
                    }
                }
                else -> throw Fail(400, "invalid_action")
            }
        }
        else -> throw Fail(404, "not_found")
    }

    // GET pages: Google's approval page and the card checkout page.
    private fun page(exchange: HttpExchange, rest: String): String {
        val q = query(exchange)
        return when {
            rest == API + "google-pilot/approve" -> {
                val flow = googleFlows.values.firstOrNull { it.userCode == q["user_code"] } ?: throw Fail(404, "invalid_user_code")
                if (now() > flow.expiresAt) throw Fail(410, "google_device_expired")
                // Unlike Google's own approval page, which has the user sign in to a Google
                // account, this page approves the flow at once for the email and name in the
                // query, or for fixed defaults when they are absent.
                flow.email = (q["email"] ?: "usuario.google@gmail.com").lowercase()
                flow.name = q["name"] ?: "Usuário Google"
                "<html><body><p>Conta Google ${flow.email} conectada. Volte ao aplicativo.</p></body></html>"
            }
            rest.startsWith("checkout/") -> {
                val checkout = checkouts[rest.removePrefix("checkout/")] ?: throw Fail(404, "checkout_not_found")
                "<html><body><p>Checkout de teste (${checkout.plan.name}): nenhuma cobrança é feita aqui.</p></body></html>"
            }
            else -> throw Fail(404, "not_found")
        }
    }

    // ---- access, trial and subscription ----

    private fun access(c: Customer): JsonObject {
        if (!subscription(c).get("is_active").asBoolean) throw Fail(403, "subscription_inactive")
        if (c.streaming == null) issueStreaming(c)
        return obj("access" to credentials(c))
    }

    private fun retryTrial(c: Customer, body: JsonObject): JsonObject {
        if (subscription(c).get("is_active").asBoolean) return access(c)
        if (c.trialStart != null) return obj("trial" to obj("granted" to false, "reason" to "trial_already_used"))
        val trial = grantTrial(c, deviceKey(body))
        return obj("trial" to trial, "access" to c.streaming?.let { credentials(c) })
    }

    // One trial per device: a device that already started one for another account gets none, and
    // requests without device fields count as one device.
    private fun grantTrial(c: Customer, device: String?): JsonObject {
        val key = device ?: "unidentified"
        val owner = trialDevices[key]
        if (owner != null && owner != c.id) return obj("granted" to false, "reason" to "device_trial_used")
        trialDevices[key] = c.id
        c.trialStart = now()
        issueStreaming(c)
        return obj("granted" to true)
    }

    /** The subscription of the customer who owns a streaming login; null when no customer owns it. */
    @Synchronized
    fun streamingSubscription(user: String): JsonObject? =
        customers.values.firstOrNull { it.streaming?.first == user }?.let(::subscription)

    private fun subscription(c: Customer): JsonObject {
        val now = now()
        val paidUntil = (payments.values.filter { it.customerId == c.id && it.paidAt != null }.map { it.paidAt!! to it.plan } +
            checkouts.values.filter { it.customerId == c.id && it.paidAt != null }.map { it.paidAt!! to it.plan })
            .maxByOrNull { it.first }?.let { (paidAt, plan) -> paidAt + plan.days * 86_400_000L to plan }
        val trialEnd = c.trialStart?.let { it + TRIAL_HOURS * 3_600_000L }
        val plan = paidUntil?.second
        val active = paidUntil != null && paidUntil.first > now
        val trialRunning = !active && trialEnd != null && trialEnd > now
        val state = when {
            active -> "active"; trialRunning -> "trial"
            paidUntil != null -> "expired"; trialEnd != null -> "trial_expired"; else -> "none"
        }
        val expires = if (state == "active" || state == "expired") paidUntil?.first else trialEnd
        return obj(
            "state" to state,
            "is_active" to (active || trialRunning),
            "is_trial" to state.startsWith("trial"),
            "expires_at" to expires?.let(::iso),
            "max_connections" to (plan?.connections ?: 1),
            "allow_adult" to false,
            "plan" to if (active) planJson(plan!!) else null,
            "lifecycle" to obj(
                "can_play" to (active || trialRunning),
                "server_now" to iso(now),
                "expires_at" to expires?.let(::iso),
                "challenge_eligible" to (state == "trial_expired"),
            ),
        )
    }

    private fun trialChallenge(c: Customer): JsonObject {
        if (subscription(c).get("state").asString != "trial_expired") throw Fail(409, "challenge_unavailable")
        if (c.invites.isEmpty()) repeat(3) { c.invites += token().take(10) }
        return obj("required" to 1, "completed" to 0, "invites" to JsonArray().apply {
            c.invites.forEach { add(obj("code" to it, "url" to "$origin${BASE}convite/$it", "status" to "pending")) }
        })
    }

    // ---- billing ----

    private fun card(c: Customer, action: String, body: JsonObject): JsonObject {
        val mine = checkouts.values.filter { it.customerId == c.id && it.paidAt != null }
        return when (action) {
            "options" -> obj("enabled" to true, "subscriptions" to JsonArray().apply {
                mine.forEach { add(obj("reference" to it.reference, "plan_id" to it.plan.id, "status" to if (it.cancelled) "cancelled" else "active")) }
            })
            "checkout" -> {
                val plan = plan(body)
                if (mine.any { !it.cancelled }) throw Fail(409, "card_subscription_already_active")
                val checkout = Checkout("ck_" + token().take(16), c.id, plan, plan.price)
                checkouts[checkout.reference] = checkout
                obj("reference" to checkout.reference, "url" to "$origin${BASE}checkout/${checkout.reference}",
                    "amount" to checkout.amount, "months" to plan.days / 30, "plan_id" to plan.id)
            }
            "status" -> {
                val checkout = checkouts[body.str("reference").orEmpty()]?.takeIf { it.customerId == c.id }
                    ?: throw Fail(404, "checkout_not_found")
                obj("reference" to checkout.reference, "paid" to (checkout.paidAt != null),
                    "status" to if (checkout.paidAt != null) "paid" else "pending")
            }
            "cancel" -> {
                val active = mine.filter { !it.cancelled }.ifEmpty { throw Fail(404, "card_subscription_not_found") }
                active.forEach { it.cancelled = true }
                obj("cancelled" to true)
            }
            else -> throw Fail(404, "not_found")
        }
    }

    private fun createPayment(c: Customer, body: JsonObject): JsonObject {
        val plan = plan(body)
        if (!validCpf(body.str("cpf").orEmpty())) throw Fail(400, "invalid_cpf")
        val coupon = body.str("coupon")
        val amount = if (coupon == null) plan.price else couponPrice(plan, coupon)
        body.str("referral_code")?.uppercase()?.let { code ->
            val referrer = customers.values.firstOrNull { it.referralCode == code } ?: throw Fail(400, "referral_invalid")
            if (referrer.id == c.id) throw Fail(400, "referral_self")
            if (payments.values.any { it.customerId == c.id && it.paidAt != null }) throw Fail(409, "referral_first_subscription_only")
            if (c.referredBy != null && c.referredBy != referrer.id) throw Fail(409, "referral_already_linked")
            c.referredBy = referrer.id
        }
        val today = Instant.ofEpochMilli(now()).toString().take(10)
        val open = payments.values.firstOrNull {
            it.customerId == c.id && it.plan == plan && it.amount == amount && it.paidAt == null && it.dueDate >= today
        }
        val payment = open ?: ("pay_" + token().take(16)).let { id ->
            Payment(id, c.id, plan, amount, pixCode(amount, id), Instant.ofEpochMilli(now() + 86_400_000).toString().take(10))
        }.also { payments[it.id] = it }
        return obj("payment" to paymentJson(payment), "plan" to planJson(plan), "reused" to (open != null))
    }

    private fun couponPrice(plan: Plan, code: String): Double {
        if (code.trim().uppercase() != COUPON) throw Fail(400, "coupon_invalid")
        return Math.round(plan.price * 90.0) / 100.0
    }

    private fun plan(body: JsonObject): Plan =
        plans.firstOrNull { it.id == runCatching { body.get("plan_id").asInt }.getOrNull() } ?: throw Fail(404, "plan_not_available")

    private fun validCpf(cpf: String): Boolean {
        val d = cpf.filter(Char::isDigit).map { it - '0' }
        if (d.size != 11 || d.all { it == d[0] }) return false
        fun digit(n: Int) = ((0 until n).sumOf { d[it] * (n + 1 - it) } * 10 % 11).let { if (it == 10) 0 else it }
        return digit(9) == d[9] && digit(10) == d[10]
    }

    // A PIX "copia e cola" code (EMV BR Code) with its CRC16.
    private fun pixCode(amount: Double, txid: String): String {
        fun f(id: String, value: String) = id + "%02d".format(value.length) + value
        val payload = f("00", "01") + f("26", f("00", "br.gov.bcb.pix") + f("01", "pix@zalrevan.example")) +
            f("52", "0000") + f("53", "986") + f("54", "%.2f".format(Locale.US, amount)) + f("58", "BR") +
            f("59", "ZALREVAN") + f("60", "FORTALEZA") + f("62", f("05", txid.filter(Char::isLetterOrDigit).take(25))) + "6304"
        var crc = 0xFFFF
        payload.forEach { ch ->
            crc = crc xor (ch.code shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return payload + "%04X".format(crc and 0xFFFF)
    }

    private fun qrPng(text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val out = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun paymentJson(p: Payment): JsonObject {
        val paid = p.paidAt != null
        return obj("payment_id" to p.id, "status" to if (paid) "RECEIVED" else "PENDING", "amount" to p.amount,
            "pix_code" to p.pixCode, "pix_qrcode" to qrPng(p.pixCode), "due_date" to p.dueDate,
            "paid" to paid, "processed" to paid, "paid_at" to p.paidAt?.let(::iso), "processed_at" to p.paidAt?.let(::iso))
    }

    private fun planJson(p: Plan) = obj("id" to p.id, "name" to p.name, "type" to if (p.days == 30) "monthly" else "quarterly",
        "platform" to p.platform, "duration_days" to p.days, "duration_hours" to 0, "price" to p.price,
        "max_connections" to p.connections, "allow_adult" to false)

    // ---- sessions and helpers ----

    private fun authJson(c: Customer) = obj(
        "token" to newSession(c),
        "expires_at" to iso(now() + 30 * 86_400_000L),
        "customer" to obj("id" to c.id, "name" to c.name, "phone" to c.phone, "email" to c.email, "phone_verified" to (c.phone != null)),
    )

    private fun newSession(c: Customer): String = token().also { sessions[it] = c.id to now() + 30 * 86_400_000L }

    private fun auth(exchange: HttpExchange): Customer {
        val session = sessions[bearer(exchange)]?.takeIf { it.second > now() } ?: throw Fail(401, "unauthorized")
        return customers[session.first] ?: throw Fail(401, "unauthorized")
    }

    private fun bearer(exchange: HttpExchange): String =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    private fun issueStreaming(c: Customer) {
        if (c.streaming != null) return
        var user: String
        do { user = "zr" + (random.nextInt(900_000) + 100_000) } while (StreamingAccounts.accounts.containsKey(user))
        val password = (1..10).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
        StreamingAccounts.accounts[user] = password
        c.streaming = user to password
    }

    private fun credentials(c: Customer) = obj("username" to c.streaming!!.first, "password" to c.streaming!!.second)

    private fun attribution(body: JsonObject): JsonObject? {
        val origin = body.str("acquisition_origin") ?: return null
        val name = AFFILIATES[origin] ?: throw Fail(422, "attribution_invalid")
        return obj("status" to "bound", "affiliate_display_name" to name)
    }

    private fun deviceKey(body: JsonObject): String? = body.str("device_id")?.let { "android:$it" } ?: body.str("install_id")?.let { "install:$it" }

    private fun find(identifier: String?): Customer? {
        val id = identifier?.trim().orEmpty()
        if (id.contains('@')) return customers.values.firstOrNull { it.email == id.lowercase() }
        val digits = id.filter(Char::isDigit).takeIf { it.length >= 10 } ?: return null
        return customers.values.firstOrNull { it.phone == digits || it.phone == "55$digits" }
    }

    private fun query(exchange: HttpExchange): Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun key(value: String) = if ('@' in value) value.trim().lowercase() else value.filter(Char::isDigit)
    private fun token(): String = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun JsonObject.str(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
}
