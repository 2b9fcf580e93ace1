/*
 * Downloads the FUS assistant document and returns processFUSAssistant's result, or false when no
 * document arrives or an exception occurs.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal suspend fun JetBrainsAnalyticsImpl.updateFusAssistant(): Boolean =
    try {
        val doc = downloadFUSAssistant()
        if(doc != null) {
            processFUSAssistant(doc)
        } else false
    } catch (e: Exception) {
        // Failures are logged as warnings instead of being thrown, so callers see only false.
        Logger.warn(e)
        false
    }
