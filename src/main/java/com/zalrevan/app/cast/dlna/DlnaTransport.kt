/*
 * Sends one UPnP action to a device's service and returns the reply's output arguments by name.
 */
package com.zalrevan.app.cast.dlna

interface DlnaTransport {
    suspend fun action(device: DlnaDevice, actionName: String, arguments: Map<String, String>): Map<String, String>
}
