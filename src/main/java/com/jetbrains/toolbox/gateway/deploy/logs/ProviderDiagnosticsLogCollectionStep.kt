/*
 * Gathers diagnostics from each provider that exposes a collector into one new temporary directory
 * and returns it. Providers are handled one after another, each in its own subdirectory, through
 * collectAdditionalDiagnosticsSafely, which turns success, timeout or exception into a
 * DiagnosticsCollectionResult. Subdirectories of providers that time out or fail are deleted, and
 * a failing provider does not stop the rest.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticCollectionContext
import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Collects the additional diagnostic information and logs of all the providers.
 *
 * The providers are asked sequentially.
 * A plugin may take a while to answer, so each provider is bounded by the timeout defined in [PLUGIN_DIAGNOSTICS_TIMEOUT].
 */
class ProviderDiagnosticsLogCollectionStep(
    private val environmentManager: DevEnvironmentManager,
    private val fileUtils: FileUtils,
    private val fileSystem: FileSystem,
) : LogCollectionStep {

    override val title: LocalizableString = trl("Collecting additional diagnostics from all providers")

    /**
     * Reads the current snapshot of providers; one provider with a collector is enough for the
     * step to apply.
     */
    override suspend fun isApplicable(): Boolean = environmentManager.providers.value.any { it.diagnosticInfoCollector != null }

    override suspend fun collect(progress: MutableStateFlow<Float>): Path {
        val folder = fileUtils.createTempDirectory("tbx-diagnostics").toOkioPath()
        // A single context instance is shared by every provider's collection.
        val context = DiagnosticCollectionContext(null)

        environmentManager.providers.value.forEach { provider ->
            val collector = provider.diagnosticInfoCollector ?: return@forEach

            // Example: a provider whose sanitized id is abc writes into abc-diagnostics.
            val providerFolder = folder / "${provider.id.value.sanitizeDirName()}-diagnostics"
            // The subdirectory must exist before the collector writes into it.
            fileSystem.createDirectories(providerFolder)
            when (val result = collector.collectAdditionalDiagnosticsSafely(providerFolder, context)) {
                DiagnosticsCollectionResult.Success -> {
                    Logger.info("Collected the diagnostics of ${provider.id}")
                }

                is DiagnosticsCollectionResult.Timeout -> {
                    Logger.warn("Gave up on the diagnostics of ${provider.id} after ${result.timeout}")
                    // Drops partial output so the returned folder keeps no unfinished diagnostics.
                    fileSystem.deleteRecursively(providerFolder)
                }

                is DiagnosticsCollectionResult.Failure -> {
                    Logger.warn(result.exception, "Failed to collect the diagnostics of ${provider.id}")
                    fileSystem.deleteRecursively(providerFolder)
                }
            }
        }
        // Returned even when every provider failed, leaving it empty.
        return folder
    }
}
