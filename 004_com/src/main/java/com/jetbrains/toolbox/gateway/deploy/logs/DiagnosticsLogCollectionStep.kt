/*
 * Gathers extra diagnostics from an optional provider collector and an optional environment
 * collector into one temp directory. The step applies when at least one collector exists. Both
 * collectors write into a tree named from the sanitized provider and environment ids. If either
 * collector throws, the whole temp directory is deleted and null is returned.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DiagnosticsLogCollectionStep(
  private val environmentId: DevEnvironmentId,
  private val environmentDiagnosticInfoCollector: DiagnosticInfoCollector?,
  private val providerDiagnosticInfoCollector: DiagnosticInfoCollector?,
  private val fileUtils: FileUtils,
  private val fileSystem: FileSystem
) : LogCollectionStep {

  override val title: LocalizableString = trl("Collecting additional diagnostics from provider")

  override suspend fun isApplicable(): Boolean {
    return environmentDiagnosticInfoCollector != null || providerDiagnosticInfoCollector != null
  }

  override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
    val tempDir = fileUtils.createTempDirectory("tbx-diagnostics")

    // Provider diagnostics go to a provider-named directory, environment ones to a subdirectory of it
    val diagnosticsDir =
      tempDir.resolve(sanitizeDirName(environmentId.providerId) + "-diagnostics")
    // Sanitizing keeps ids that contain path-unfriendly characters from producing bad folder
    // names. Environment output nests inside the provider folder, so both sets of diagnostics
    // share one root.
    val environmentDir = diagnosticsDir.resolve(sanitizeDirName(environmentId.environmentId))
    fileSystem.createDirectories(environmentDir)
    fileSystem.createDirectories(diagnosticsDir)

    return try {
      Logger.info("Collecting provider diagnostics for $environmentId")
      // The provider collector runs first; if it throws, the environment collector is never called
      // and nothing already written is kept.
      providerDiagnosticInfoCollector?.collectAdditionalDiagnostics(diagnosticsDir.toNioPath())

      Logger.info("Collecting environment diagnostics for $environmentId")
      environmentDiagnosticInfoCollector?.collectAdditionalDiagnostics(environmentDir.toNioPath())
      // Returns the root temp directory, so the provider-named folder is part of the result.
      tempDir
    } catch (e: Exception) {
      Logger.warn(e, "Failed to collect additional diagnostics for $environmentId")
      fileUtils.asyncDelete(tempDir)
      null
    }
  }
}
