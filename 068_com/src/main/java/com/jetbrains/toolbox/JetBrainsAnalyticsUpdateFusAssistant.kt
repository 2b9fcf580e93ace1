/*
 * Downloads the FUS assistant document and passes it to the analytics object for processing.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class JetBrainsAnalyticsUpdateFusAssistant(private val analytics: JetBrainsAnalyticsImpl) {

    /**
     * Gives false if the download yields null or any Exception occurs, which is logged as a
     * warning.
     */
    suspend operator fun invoke(): Boolean {
      try {
        val document = this.analytics.downloadFUSAssistant() ?: return false
        return this.analytics.processFUSAssistant(document)
      } catch (e: Exception) {
        Logger.warn(e)
      }

      return false
    }
}
