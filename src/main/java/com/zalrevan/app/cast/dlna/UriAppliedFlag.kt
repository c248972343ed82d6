/*
 * A no-argument callback that marks the shared boolean holder as true.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref

internal class UriAppliedFlag(
    private val uriApplied: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        uriApplied.element = true
    }
}
