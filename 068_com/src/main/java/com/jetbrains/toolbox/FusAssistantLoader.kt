package com.jetbrains.toolbox

import java.util.Optional
import org.w3c.dom.Document

/**
 * Downloads the FUS assistant document and, if one was received, processes it.
 * Returns the downloaded result either way.
 */
internal suspend fun JetBrainsAnalyticsImpl.loadFusAssistant(): Optional<Document> {
    val result = downloadFUSAssistant()
    if (result.isPresent) {
        processFUSAssistant(result.get())
    }
    return result
}
