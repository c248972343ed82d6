/*
 * Forwards a diagnostics request body to the gateway and returns its JSON reply.
 */
package com.zalrevan.app.ui.player

import com.google.gson.JsonObject
import com.zalrevan.app.data.ScreenApiGateway

internal suspend fun fetchPlaybackDiagnostics(body: JsonObject): JsonObject =
    ScreenApiGateway.playbackDiagnostics(body)
