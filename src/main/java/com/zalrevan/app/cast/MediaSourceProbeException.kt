/*
 * A media source that cannot be sent to a TV, with a message for the user.
 */
package com.zalrevan.app.cast

class MediaSourceProbeException(message: String, cause: Throwable? = null) : Exception(message, cause)
