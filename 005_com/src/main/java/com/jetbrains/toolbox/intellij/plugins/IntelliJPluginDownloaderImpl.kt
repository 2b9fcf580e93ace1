/*
 * Downloads an IntelliJ plugin zip, optionally verifies its checksum and unpacks it into a new
 * temporary directory. The inherited download writes into the download manager's directory under a
 * file name from pluginUniqueName. Verification runs only after a successful download, and
 * extraction only after verification does not fail. A failed check deletes the zip and returns
 * VerificationError. A failed unpack removes the temp directory and the zip and returns an error,
 * while any non-success download result is returned unchanged.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.io.IOException
import java.util.UUID
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class IntelliJPluginDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intelliJPluginVerifier: IntelliJPluginVerifier?,
    private val toolPluginCleaner: ToolPluginOrphanedBinariesCleaner,
    private val fileUtils: FileUtils,
    name: String? = null
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {

    /**
     * Temp directory prefix, e.g. name "beta" gives "beta-intellij-plugin" and a null name gives
     * "intellij-plugin".
     */
    private val prefix = (if (name != null) "$name-" else "") + "intellij-plugin"

    override suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult {
        val downloadedFile = downloadManager.downloadDirectory.resolve(pluginUniqueName(pluginDownloadData))
        val downloadZippedPlugin = downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, downloadedFile)

        if (downloadZippedPlugin is PluginDownloadResult.Success) {

            // With no verifier the result is null, which is handled like Skipped, so the plugin is
            // still unpacked.
            val verificationResult = intelliJPluginVerifier?.verifyZippedPlugin(downloadedFile, pluginDownloadData.pluginId)
            when (verificationResult) {
                IntelliJPluginVerifier.Result.Success -> Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
                IntelliJPluginVerifier.Result.Skipped, null -> Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
                IntelliJPluginVerifier.Result.Failure -> {
                    Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
                    deleteFile(downloadedFile)
                    return PluginDownloadResult.VerificationError
                }
            }

            val tempPluginFileUnpacked = fileUtils.createTempDirectory(prefix)
            try {
                extractZip(shellEnvironment, fileSystem, downloadedFile, tempPluginFileUnpacked)
                Logger.debug("Unpacked plugin file $downloadedFile into $tempPluginFileUnpacked")
                // The success result carries the unpacked directory, the eTag reported by the
                // download and the orphaned-binaries cleaner.
                return PluginDownloadResult.Success(tempPluginFileUnpacked, downloadZippedPlugin.eTag, toolPluginCleaner)
            } catch (throwable: Exception) {
                Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($throwable)")

                // A leftover temp directory is only logged, so this cleanup never changes the
                // returned result.
                try {
                    fileSystem.deleteRecursively(tempPluginFileUnpacked)
                } catch (ioException: IOException) {
                    Logger.warn("Failed to delete $tempPluginFileUnpacked ($ioException)")
                }

                // If the zip cannot be deleted, the delete failure is returned instead of the
                // unpack error.
                try {
                    deleteFile(downloadedFile)
                } catch (ioException: IOException) {
                    return failedToDelete(ioException, downloadedFile)
                }
                return PluginDownloadResult.Error("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($throwable)")
            }
        }

        return downloadZippedPlugin
    }

    override fun matches(tool: InstalledTool): Boolean =
        !WellKnownApplications.isVSCodeType(tool.toolId) && (tool as EphemeralTool).intellijExtension != null

    // Stable name for redirects and downloads with an eTag, random otherwise
    internal fun pluginUniqueName(pluginDownloadData: PluginDownloadData): String {
        return when {
            // nameUUIDFromBytes is deterministic, so the same redirect URL always maps to the same
            // file name whatever its eTag.
            pluginDownloadData.isRedirect -> UUID.nameUUIDFromBytes(pluginDownloadData.url.toString().toByteArray()).toString()
            // Null or blank eTag: a random UUID gives each such download its own file.
            pluginDownloadData.eTag.isNullOrBlank() -> UUID.randomUUID().toString()
            else -> UUID.nameUUIDFromBytes((pluginDownloadData.eTag + pluginDownloadData.url).toByteArray()).toString()
        }
    }
}
