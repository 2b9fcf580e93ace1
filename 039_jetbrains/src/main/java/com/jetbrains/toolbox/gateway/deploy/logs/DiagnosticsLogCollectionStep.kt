/*
 * Gathers extra diagnostics from up to two optional collectors into one temporary directory tree.
 * Provider data goes to tempDir/<sanitized provider id>-diagnostics, and environment data goes to
 * a subfolder inside it named after the sanitized environment id. The step is skipped only when
 * both collectors are null; otherwise collect calls whichever ones exist. If either collector
 * throws, the whole tree is discarded and null is returned.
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

/**
 * Collects diagnostics from the provider and environment diagnostic info collectors.
 * The collectors put their data on disk into a temporary directory, whose path is returned.
 */
internal class DiagnosticsLogCollectionStep(
    private val environmentId: DevEnvironmentId,
    private val environmentDiagnosticInfoCollector: DiagnosticInfoCollector?,
    private val providerDiagnosticInfoCollector: DiagnosticInfoCollector?,
    private val fileUtils: FileUtils,
    private val fileSystem: FileSystem
) : LogCollectionStep {
    override val title: LocalizableString = trl("Collecting additional diagnostics from provider")

    override suspend fun isApplicable(): Boolean {
        // skip if both of the collectors are null
        return !(environmentDiagnosticInfoCollector == null && providerDiagnosticInfoCollector == null)
    }

    override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
        val tempDir = fileUtils.createTempDirectory("tbx-diagnostics")
        // For example, a provider id that sanitizes to "foo" gives tempDir/foo-diagnostics.
        val tempProviderDir = tempDir.resolve(environmentId.providerId.value.sanitizeDirName() + "-diagnostics")
        val tempEnvironmentDir = tempProviderDir.resolve(environmentId.environmentId.sanitizeDirName())
        fileSystem.createDirectories(tempEnvironmentDir)
        fileSystem.createDirectories(tempProviderDir)
        try {
            Logger.info("Collecting provider diagnostics for $environmentId")
            // Provider diagnostics are collected first, and the collectors take java.nio paths, so
            // the okio paths are converted.
            providerDiagnosticInfoCollector?.collectAdditionalDiagnostics(tempProviderDir.toNioPath())

            Logger.info("Collecting environment diagnostics for $environmentId")
            // If this call throws, provider output already written is deleted along with the tree.
            environmentDiagnosticInfoCollector?.collectAdditionalDiagnostics(tempEnvironmentDir.toNioPath())
        } catch (e: Exception) {
            Logger.warn(e, "Failed to collect additional diagnostics for $environmentId")
            fileUtils.asyncDelete(tempDir) // clean up
            return null
        }

        return tempDir
    }
}
