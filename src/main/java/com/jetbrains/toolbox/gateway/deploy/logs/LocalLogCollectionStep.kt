/*
 * Collects the Toolbox App's own logs. The step is always applicable, and it turns any exception
 * into a null result with a warning.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path
import org.tinylog.kotlin.Logger

class LocalLogCollectionStep(private val localLogCollector: LocalLogCollector) : LogCollectionStep {
  override val title: LocalizableString = trl("Collecting local Toolbox App logs")

  override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
    return try {
      localLogCollector.collectLocalLogs()
    } catch (e: Exception) {
      Logger.warn(e, "Failed to collect local logs")
      null
    }
  }
}
