/*
 * The customer API calls as a caller makes them, against the customer stand-in, then the gateway's
 * own rules: findString and extractStreamingCredentials search order, and unwrap's error code.
 */
package com.zalrevan.app.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.testing.StandIns
import com.zalrevan.stubs.CustomerApiStub
import com.zalrevan.stubs.StreamingAccounts
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response

/**
 * Robolectric supplies the application Context that CustomerSessionStore needs, while every
 * gateway call goes to the running CustomerApiStub server.
 */
@RunWith(RobolectricTestRunner::class)
class CustomerApiGatewayTest {
    /**
     * Returns what block throws, cast to CustomerApiException. If block completes, the cast of
     * null fails the test, and so does a different exception type, so every failure { } call also
     * asserts that the call failed.
     */
    private suspend fun failure(block: suspend () -> Unit): CustomerApiException =
        runCatching { block() }.exceptionOrNull() as CustomerApiException

    @Test
    fun signUpSignInAndAnUnpaidPayment() = runBlocking {
        // The stub servers must be up before the first gateway call.
        StandIns.ensureStarted()
        // A random eight-digit suffix gives each run a new number and e-mail, so the registration
        // does not collide with one from an earlier run in the same JVM.
        val local = "119" + (10_000_000..99_999_999).random()
        val email = "cliente$local@exemplo.com"
        val registration = CustomerApiGateway.register("Maria Souza", local, email, "senha-forte1")
        assertEquals("code", registration.verificationMode)
        // The stub keys the codes it issued by "55" followed by the local number. The !! fails the
        // test if no code was issued.
        val code = CustomerApiStub.lastCode("55$local")!!
        assertTrue(code.matches(Regex("[0-9]{6}")))
        // The stand-in's codes run from 100000, so 000000 is always wrong.
        assertEquals("invalid_code", failure { CustomerApiGateway.confirmVerification(registration.requestToken, "000000") }.code)
        val confirmed = CustomerApiGateway.confirmVerification(registration.requestToken, code)
        assertEquals(email, confirmed.customer?.email)
        // The same number and e-mail, once confirmed, are refused with HTTP 409.
        assertEquals(409, failure { CustomerApiGateway.register("Maria Souza", local, email, "senha-forte1") }.status)

        assertEquals("invalid_credentials", failure { CustomerApiGateway.login(email, "senha-errada") }.code)
        // The e-mail is given padded with spaces and upper-cased, and the login still succeeds
        // with the right password.
        val login = CustomerApiGateway.login(" ${email.uppercase()} ", "senha-forte1")
        val store = CustomerSessionStore(RuntimeEnvironment.getApplication())
        assertTrue(store.save(login))
        val token = store.token()!!

        // access returns streaming credentials that must match an account StreamingAccounts holds,
        // which ties the customer to a screen account.
        val credentials = CustomerApiGateway.access(token)!!
        assertEquals(credentials.password, StreamingAccounts.accounts[credentials.username])
        // A newly confirmed customer starts on an active trial whose lifecycle allows play but not
        // the challenge.
        val subscription = CustomerApiGateway.subscription(token)
        assertTrue(subscription.trial && subscription.isActive)
        assertTrue(subscription.lifecycle!!["can_play"].asBoolean)
        assertFalse(subscription.lifecycle!!["challenge_eligible"].asBoolean)
        // Appending "-x" to the token makes it unknown, and the reply is HTTP 401.
        assertEquals(401, failure { CustomerApiGateway.subscription("$token-x") }.status)

        // first throws if the stub lists no plan for the mobile platform.
        val mobile = CustomerApiGateway.plans(token).first { it.platform == "mobile" }
        assertEquals("coupon_invalid", failure { CustomerApiGateway.coupon(token, mobile.id, "NADA") }.code)
        // The coupon is sent in lower case and still accepted, so the coupon check ignores case.
        // It returns the discounted price.
        val discounted = CustomerApiGateway.coupon(token, mobile.id, CustomerApiStub.COUPON.lowercase())
        assertTrue(discounted < mobile.price)
        // The payment's amount must equal the quoted discounted price, with 0.001 tolerance for
        // double rounding.
        val payment = CustomerApiGateway.createPayment(token, mobile.id, "529.982.247-25", CustomerApiStub.COUPON)
        assertEquals(discounted, payment.amount, 0.001)
        val status = CustomerApiGateway.paymentStatus(token, payment.id)
        assertFalse(status.paid || status.processed)
        assertEquals(mobile.id, status.plan?.id)
        // CardCheckout.parse reads the reference out of the checkout reply. The status action then
        // reports the checkout unpaid, because nothing has set its paidAt.
        val checkout = CardCheckout.parse(CustomerApiGateway.cardAction(token, "checkout", JsonObject().apply { addProperty("plan_id", mobile.id) }))
        val card = CustomerApiGateway.cardAction(token, "status", JsonObject().apply { addProperty("reference", checkout.reference) })
        assertFalse(card["paid"].asBoolean)
    }

    private fun json(text: String): JsonElement = JsonParser.parseString(text)

    /**
     * findString is private, so it is called by reflection. Its vararg is an Array<String>
     * parameter, so names is passed as one argument, unspread, and invoke targets the
     * CustomerApiGateway object instance.
     */
    private fun findString(root: JsonElement, vararg names: String): String? =
        CustomerApiGateway::class.java.getDeclaredMethod("findString", JsonElement::class.java, Array<String>::class.java)
            .apply { isAccessible = true }.invoke(CustomerApiGateway, root, names) as String?

    @Test
    fun searchesTheReplyTreeInOrder() {
        // Every name is tried on an object before its children; children in insertion order.
        assertEquals("x", findString(json("""{"data":{"request_token":"y"},"requestToken":"x"}"""), "request_token", "requestToken"))
        // The search is depth-first. "a" is searched down to "b" and yields "y" before the
        // shallower "c" is reached.
        assertEquals("y", findString(json("""{"a":{"b":{"request_token":"y"}},"c":{"request_token":"z"}}"""), "request_token"))
        // A blank string is skipped and the search goes on into later array elements. A number
        // match is returned as its text, "2".
        assertEquals("2", findString(json("""{"list":[{"token":" "},{"token":2}]}"""), "token"))
        // A match whose value is an object is not returned as a string. With no other match, the
        // result is null.
        assertNull(findString(json("""{"token":{"nested":true}}"""), "token"))

        // The root has a username but no password, and "a" has a blank password, so both are
        // passed over. The first complete pair is found inside the array under "b".
        val found = CustomerApiGateway.extractStreamingCredentials(json(
            """{"a":{"username":"u","password":""},"b":[{"x":{"username":"v","password":"p"}}],"username":"top"}"""))!!
        assertEquals("v" to "p", found.username to found.password)
        // An object's own pair wins over a pair in a child, even when the child comes first in
        // insertion order.
        val own = CustomerApiGateway.extractStreamingCredentials(json(
            """{"child":{"username":"c","password":"c"},"username":"o","password":"o"}"""))!!
        assertEquals("o", own.username)
        // null and number elements are skipped without error, and a username without a password is
        // no match.
        assertNull(CustomerApiGateway.extractStreamingCredentials(json("""[{"username":"u"},null,3]""")))
    }

    /**
     * unwrap is a suspend function, so reflection reaches it with a trailing Continuation
     * argument. The no-op continuation only works because the call returns without suspending.
     */
    private fun unwrap(response: Response<JsonObject>): JsonObject = try {
        CustomerApiGateway::class.java.getDeclaredMethod("unwrap", Response::class.java, Continuation::class.java)
            .apply { isAccessible = true }
            .invoke(CustomerApiGateway, response, Continuation<Any?>(EmptyCoroutineContext) {}) as JsonObject
    } catch (e: InvocationTargetException) {
        // Rethrows the exception unwrap itself threw, so callers catch the CustomerApiException
        // and not the reflection wrapper.
        throw e.targetException
    }

    private fun error(status: Int, body: String, type: String = "application/json"): CustomerApiException =
        runCatching { unwrap(Response.error(status, body.toResponseBody(type.toMediaType()))) }.exceptionOrNull() as CustomerApiException

    @Test
    fun unwrapTakesTheErrorCodeOrFallsBackToTheStatus() {
        // A success with no body yields an empty object, not an error.
        assertEquals(JsonObject(), unwrap(Response.success(null)))
        // A JSON object with a non-blank "error" string supplies both the code and the message.
        // The HTTP status is kept.
        error(422, """{"error":"coupon_invalid"}""").let {
            assertEquals(Triple(422, "coupon_invalid", "coupon_invalid"), Triple(it.status, it.code, it.message))
        }
        // When no usable "error" string exists, the code falls back to "http_" plus the status.
        // Here the cause is a non-JSON body, and the lines below cover a blank error, an array
        // body and an object without "error".
        assertEquals("http_404", error(404, "<html>não encontrado</html>", "text/html").code)
        assertEquals("http_500", error(500, """{"error":"  "}""").code)
        assertEquals("http_502", error(502, """["error"]""").code)
        assertEquals("http_503", error(503, """{"message":"x"}""").code)
    }
}
