/*
 * Gathers extra diagnostics for one dev environment into a new temporary directory and returns
 * that directory's root. The provider-level collector writes into a "<providerId>-diagnostics"
 * folder, and the environment-level collector writes into a subfolder of it named after the
 * environment. Each collector's outcome is only logged, so a failed or timed-out collector does
 * not stop the other or the returned path.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticCollectionContext
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class EnvironmentDiagnosticsLogCollectionStep(
    private val environmentId: DevEnvironmentId,
    private val environmentDiagnosticInfoCollector: DiagnosticInfoCollector?,
    private val providerDiagnosticInfoCollector: DiagnosticInfoCollector?,
    private val fileUtils: FileUtils,
    private val fileSystem: FileSystem
) : LogCollectionStep {

    override val title: LocalizableString = trl("Collecting additional diagnostics from provider")

    override suspend fun isApplicable(): Boolean {
        // The step runs when at least one of the two collectors is present.
        return environmentDiagnosticInfoCollector != null || providerDiagnosticInfoCollector != null
    }

    override suspend fun collect(progress: MutableStateFlow<Float>): Path {
        val collectedEnvironmentDiagnosticsDir =
            fileUtils.createTempDirectory("tbx-diagnostics").toPath()

        // For example, with providerId "p" and environmentId "e", the layout becomes
        // <temp>/p-diagnostics/e, after each name passes through sanitizeDirName.
        val diagnosticsInnerDir = collectedEnvironmentDiagnosticsDir
            .resolve(sanitizeDirName(environmentId.providerId) + "-diagnostics")

        val diagnosticsDir = diagnosticsInnerDir.resolve(sanitizeDirName(environmentId.environmentId))

        // okio's createDirectories also creates missing parents, so the provider folder exists
        // from this call onward.
        fileSystem.createDirectories(diagnosticsDir)
        fileSystem.createDirectories(diagnosticsInnerDir)

        // Both collectors receive this same context, keyed by the environment id.
        val collectionContext = DiagnosticCollectionContext(
            environmentId.environmentId
        )

        // The provider collector runs first, and its folder also holds the environment subfolder.
        providerDiagnosticInfoCollector?.let {
            collectAdditionalDiagnosticsSafely(
                it, diagnosticsInnerDir, collectionContext
            ).also { result ->
                log(result, "the provider of $environmentId")
            }
        }

        // Both branches yield the temp root, so the returned path does not depend on which
        // collectors exist.
        return environmentDiagnosticInfoCollector?.let {
            collectAdditionalDiagnosticsSafely(
                it, diagnosticsDir, collectionContext
            ).also { result ->
                log(result, environmentId.toString())
            }

            collectedEnvironmentDiagnosticsDir
        } ?: collectedEnvironmentDiagnosticsDir
    }

    /**
     * Success is logged at info level, and a timeout is logged as a warning with its limit. A
     * failure is logged as a warning with its exception.
     */
    private fun log(result: DiagnosticsCollectionResult, description: String) {
        when (result) {
            DiagnosticsCollectionResult.Success -> {
                Logger.info(
                    "Collected the diagnostics of $description"
                )
            }

            is DiagnosticsCollectionResult.Timeout -> {
                Logger.warn(
                    "Gave up on the diagnostics of $description after ${result.timeout}"
                )
            }

            is DiagnosticsCollectionResult.Failure -> {
                Logger.warn(
                    result.exception,
                    "Failed to collect the diagnostics of $description"
                )
            }
        }
    }

}
