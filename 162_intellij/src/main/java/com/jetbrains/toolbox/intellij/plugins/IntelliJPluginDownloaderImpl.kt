/*
 * Downloads a zipped IntelliJ plugin, optionally checks it with a verifier, and unpacks it into a
 * fresh temporary directory. The inherited download helper fetches the archive first, and a
 * verification failure deletes it and stops the flow. On success the archive is extracted through
 * the zip extractor, using the process runner and shell environment. The resulting Success carries
 * the unpacked directory and the orphaned-binaries cleaner. The archive's file name comes from
 * pluginUniqueName, so a redirect URL, or a plugin id with an eTag, maps to the same name on every
 * call.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier.Result
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult.Error
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult.Success
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult.VerificationError
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.SystemZipExtractor
import com.jetbrains.toolbox.interop.ZipExtractor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.io.IOException
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class IntelliJPluginDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intelliJPluginVerifier: IntelliJPluginVerifier?,
    private val toolPluginCleaner: ToolPluginOrphanedBinariesCleaner,
    private val fileUtils: FileUtils,
    private val applicationInfoService: ApplicationInfoService,
    private val processRunner: ProcessRunner,
    name: String? = null,
    private val zipExtractor: ZipExtractor = SystemZipExtractor,
    private val uuidGenerator: () -> Uuid = { Uuid.random() },
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {
    // Prefix for temporary unpack directories: a name of "foo" gives "foo-intellij-plugin", and a
    // null name gives "intellij-plugin".
    private val prefix = "${name?.plus("-").orEmpty()}intellij-plugin"

    override suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult {
        // The archive lands in the download manager's directory, under the name derived from the
        // download data.
        val downloadedFile = downloadManager.downloadDirectory.resolve(pluginUniqueName(pluginDownloadData))
        val result = downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, downloadedFile)

        // Error and verification results from the download pass through unchanged, with no
        // verification or unpacking.
        if (result !is Success) return result

        // When no verifier is configured the call yields null, which the null branch below treats
        // the same as Skipped.
        when (intelliJPluginVerifier?.verifyZippedPlugin(downloadedFile, pluginDownloadData.pluginId)) {
            Result.Success -> {
                Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
            }

            Result.Failure -> {
                Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
                // Removing the rejected archive keeps it from being reused by a later download
                // under the same stable name.
                deleteFile(downloadedFile)
                return VerificationError
            }

            null,
            Result.Skipped -> {
                Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
            }
        }

        // The temporary directory is created before extraction starts, so it already exists when
        // the error message below names it.
        val tempPluginFileUnpacked = fileUtils.createTempDirectory(prefix).toPath()

        try {
            zipExtractor.extract(
                StandardPaths.applicationDir.toNioPath(),
                processRunner,
                shellEnvironment,
                downloadedFile.toNioPath(),
                tempPluginFileUnpacked.toNioPath()
            )

            Logger.debug("Unpacked plugin file $downloadedFile into $tempPluginFileUnpacked")
            // The eTag comes from the download result rather than from the request data.
            return Success(tempPluginFileUnpacked, result.eTag, toolPluginCleaner)
        } catch (t: Exception) {
            Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
            // If the archive cannot be deleted, the delete failure is returned in place of the
            // unpack error.
            try {
                deleteFile(downloadedFile)
            } catch (e: IOException) {
                return failedToDelete(e, downloadedFile)
            }
            return Error("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
        }
    }

    override fun matches(tool: InstalledTool): Boolean {
        // Both conditions must hold: the tool has the IntelliJ-based or JetBrains product tag, and
        // it has an IntelliJ extension.
        return applicationInfoService.hasTags(tool.toolId, IntelliJBasedOrJBProduct) &&
            tool.intellijExtension != null
    }

    // Stable name for redirects (from the URL) or known eTags (from plugin id + eTag), random otherwise
    internal fun pluginUniqueName(pluginDownloadData: PluginDownloadData) = when {
        // A redirect takes precedence, so its name depends only on the URL even when an eTag is
        // present.
        pluginDownloadData.isRedirect -> pluginDownloadData.url.toString().toUuid()
        // A null or blank eTag falls through to a random UUID, giving a new file name on each
        // download.
        !pluginDownloadData.eTag.isNullOrBlank() -> (pluginDownloadData.pluginId.id + pluginDownloadData.eTag).toUuid()
        else -> uuidGenerator()
    }.toString()
}
