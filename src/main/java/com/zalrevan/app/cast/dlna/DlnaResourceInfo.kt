/*
 * Carries optional media facts: whether byte seeking was verified, and the size in bytes if known.
 */
package com.zalrevan.app.cast.dlna

data class DlnaResourceInfo(
    val byteSeekVerified: Boolean = false,
    val sizeBytes: Long? = null
)
