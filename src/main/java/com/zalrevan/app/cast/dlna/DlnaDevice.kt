/*
 * A TV found on the Wi-Fi: its identifier (the UDN from the advertisement), its name, and the
 * control endpoints of its AVTransport and, when it has one, ConnectionManager services.
 */
package com.zalrevan.app.cast.dlna

data class DlnaDevice(
    val id: String,
    val friendlyName: String,
    val controlUrl: String,
    val serviceType: String,
    val connectionManagerControlUrl: String = "",
    val connectionManagerServiceType: String = ""
) {
    /**
     * The same TV addressed through its ConnectionManager service: a copy with controlUrl set to
     * connectionManagerControlUrl sends actions there. Null when the TV has none.
     */
    val connectionManager: DlnaDevice?
        get() = if (connectionManagerControlUrl.isBlank()) null
        else copy(serviceType = connectionManagerServiceType)
}
