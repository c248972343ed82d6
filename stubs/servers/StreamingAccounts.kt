/*
 * Test stand-in registry shared by the two HTTP stand-ins in one JVM: the customer stand-in puts each
 * streaming username/password pair it hands out here, and the content stand-in accepts exactly the
 * pairs found here.
 */
package com.zalrevan.stubs

import java.util.concurrent.ConcurrentHashMap

object StreamingAccounts {
    val accounts: ConcurrentHashMap<String, String> = ConcurrentHashMap()
}
