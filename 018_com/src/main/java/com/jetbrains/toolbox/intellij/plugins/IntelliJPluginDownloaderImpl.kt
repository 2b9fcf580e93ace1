/*
 * Downloads an IntelliJ plugin archive into the download directory, optionally checks its
 * checksum, and unpacks it into a sibling directory. The inherited downloadZippedPlugin overload
 * does the fetch. Any non-success download result is passed straight back to the caller. A failed
 * checksum or a failed unpack deletes the archive and returns an error result. On success the
 * caller receives the unpacked directory and the download's eTag.
 */
package com.jetbrains.toolbox.intellij.plugins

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
import okio.Path
import org.tinylog.kotlin.Logger

class IntelliJPluginDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intelliJPluginVerifier: IntelliJPluginVerifier?
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {
    override suspend fun downloadZippedPlugin(
        pluginDownloadData: PluginDownloadData,
        eTag: String?
    ): PluginDownloadResult {
        // The random UUID gives each call its own pair of names, "<uuid>.zip" and
        // "<uuid>-unpacked", so concurrent downloads do not overwrite each other.
        val uuid = UUID.randomUUID()
        val downloadDir = downloadManager.getDownloadDirectory()
        val tempPluginFile = downloadDir / "$uuid.zip"
        val tempPluginFileUnpacked = downloadDir / "$uuid-unpacked"

        val downloadResult = downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, tempPluginFile)

        if (downloadResult !is PluginDownloadResult.Success) {
            return downloadResult
        }

        try {
            val checksumVerificationResult = intelliJPluginVerifier?.verifyZippedPlugin(tempPluginFile, pluginDownloadData.pluginId)
            // Only an explicit false rejects the plugin; a null verifier, or a null result from
            // it, skips the check.
            when (checksumVerificationResult) {
                true -> Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
                false -> {
                    Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
                    deleteFile(tempPluginFile)
                    return PluginDownloadResult.VerificationError
                }

                else -> Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
            }

            try {
                extractZip(shellEnvironment, fileSystem, tempPluginFile, tempPluginFileUnpacked)
                Logger.debug("Unpacked plugin file $tempPluginFile into $tempPluginFileUnpacked")
            } catch (t: Exception) {
                Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
                return PluginDownloadResult.Error("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
            } finally {
                // Runs whether or not unpacking succeeds, so at most the unpacked directory is
                // left behind.
                deleteFile(tempPluginFile)
            }
        } catch (e: IOException) {
            // An IOException from verification or from deleting the archive is turned into a
            // result by failedToDelete.
            return failedToDelete(e, tempPluginFile)
        }
        return PluginDownloadResult.Success(tempPluginFileUnpacked, downloadResult.eTag)
    }

    override fun matches(tool: InstalledTool): Boolean {
        if (WellKnownApplications.isVSCodeType(tool.toolId)) {
            return false
        }
        // VS Code-type tools have already been excluded, and every other tool is cast to
        // EphemeralTool. It matches only when it carries an intellijExtension.
        return (tool as EphemeralTool).intellijExtension != null
    }
}
