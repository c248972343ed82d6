/*
 * A DLNA failure with a message for the user. upnpErrorCode is the code of the TV's UPnP fault,
 * when it sent one; the flags tell what a failed load proved about the TV.
 */
package com.zalrevan.app.cast.dlna

class DlnaException(
    message: String,
    val upnpErrorCode: Int? = null,
    val retryable: Boolean = false,
    val provenLoadRejection: Boolean = false,
    val acceptanceConfirmed: Boolean = false
) : Exception(message)
