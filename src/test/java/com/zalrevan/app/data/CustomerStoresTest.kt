/*
 * The stores the customer side rests on: CustomerSessionStore's save, restore and clear (a corrupt
 * token wipes the session), and DistributionProfile's checks of the support number.
 */
package com.zalrevan.app.data

import android.content.Context
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomerStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("zalrevan_customer_session_v1", Context.MODE_PRIVATE)
    private fun auth(token: String) =
        CustomerAuthResult(token, "2027-01-01T00:00:00Z", CustomerIdentity(7L, "Ana", "5511987654321", "ana@exemplo.com", true), null)

    @Test
    fun sessionIsSavedRestoredAndWipedWhenCorrupt() {
        val store = CustomerSessionStore(context)
        assertNull(store.restore())
        assertTrue(store.save(auth("tok-1")))
        assertEquals(CustomerSessionStore.Session("tok-1", "2027-01-01T00:00:00Z", 7L, "Ana", "5511987654321", "ana@exemplo.com"), store.restore())
        // A blank token is refused and the earlier session stays.
        assertFalse(store.save(auth(" ")))
        assertEquals("tok-1", store.token())
        // The stored token is never the plain text.
        assertFalse(prefs.getString("token", null)!!.contains("tok-1"))

        // An encrypted payload shorter than its IV, and a token that decodes to blank, each wipe everything.
        for (corrupt in listOf("enc1:" + Base64.encodeToString(ByteArray(4), Base64.NO_WRAP),
            "local1:" + Base64.encodeToString("  ".toByteArray(), Base64.NO_WRAP))) {
            assertTrue(store.save(auth("tok-2")))
            prefs.edit().putString("token", corrupt).commit()
            assertNull(store.restore())
            assertNull(store.customerId())
            assertFalse(prefs.contains("active"))
        }
        // A session without a customer stores no id; clear drops it.
        assertTrue(store.save(CustomerAuthResult("tok-3", null, null, null)))
        assertEquals("tok-3", store.token())
        assertNull(store.customerId())
        store.clear()
        assertNull(store.restore())
    }

    @Test
    fun distributionProfileAcceptsOnlyAValidSupportNumber() {
        val valid = """{"schema":1,"support_whatsapp":"5585911112222"}"""
        assertEquals("5585911112222", DistributionProfile.parse(valid))
        for (bad in listOf(
            """{"schema":2,"support_whatsapp":"5585911112222"}""",
            """{"support_whatsapp":"5585911112222"}""",
            """{"schema":1,"support_whatsapp":"0585911112222"}""",
            """{"schema":1,"support_whatsapp":"123456"}""",
            """{"schema":1,"support_whatsapp":"1234567890123456"}""",
            """{"schema":1,"support_whatsapp":"5585911112222","pad":"${"x".repeat(2048)}"}""",
        )) {
            assertThrows(bad, IllegalArgumentException::class.java) { DistributionProfile.parse(bad) }
        }
        assertThrows(IllegalStateException::class.java) { DistributionProfile.parse("""["schema"]""") }

        // No profile: the caller's default, and the lookup repeats on the next call.
        var reads = 0
        val none = DistributionProfile(context) { reads++; null }
        assertEquals("5585900000000", none.supportPhone("5585900000000"))
        none.supportPhone("5585900000000")
        assertEquals(2, reads)
        // A bad profile fails the call; a good one is stored once and never read again.
        assertThrows(IllegalArgumentException::class.java) {
            DistributionProfile(context) { """{"schema":1,"support_whatsapp":"abc"}""" }.supportPhone("1")
        }
        assertEquals("5585911112222", DistributionProfile(context) { valid }.supportPhone("1"))
        assertEquals("5585911112222", DistributionProfile(context) { error("read again") }.supportPhone("1"))
        // A stored value that no longer matches the pattern gives the default.
        context.getSharedPreferences("distribution_profile_v1", Context.MODE_PRIVATE).edit()
            .putString("support_whatsapp", "0123456").commit()
        assertEquals("5585900000000", DistributionProfile(context) { valid }.supportPhone("5585900000000"))
    }
}
