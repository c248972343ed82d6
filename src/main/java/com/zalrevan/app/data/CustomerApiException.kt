/*
 * An error reply of the customer API: the HTTP status and the server's error code (or http_<status>
 * when the reply names none). Screens map the code to their own text.
 */
package com.zalrevan.app.data

class CustomerApiException(
    val status: Int,
    val code: String,
    message: String = code
) : Exception(message)
