/*
 * Starts the customer API and screen API stand-ins (stubs/servers) once per JVM, on the loopback
 * ports that the debug BuildConfig names.
 */
package com.zalrevan.app.testing

import com.zalrevan.stubs.CustomerApiStub
import com.zalrevan.stubs.ScreenApiStub

object StandIns {
    fun ensureStarted() {
        CustomerApiStub.start()
        ScreenApiStub.start()
    }
}
