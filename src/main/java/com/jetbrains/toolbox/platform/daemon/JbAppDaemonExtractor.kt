/*
 * Locates the daemon's tar.gz archive inside the app installation, unpacks it into a fresh
 * temporary directory and returns the unpacked bundle's path. extract keeps the last result and
 * reuses it while that path still exists, so a repeated call unpacks again only after the
 * directory is gone. The archive's location depends on the current OS, and unpacking uses the
 * first registered package extractor that handles tar.gz.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import java.nio.file.Path
import kotlin.io.path.Path
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

public class JbAppDaemonExtractor(
    private val fileSystem: FileSystem,
    private val integrationManager: OSIntegrationManager,
    private val packageExtractors: List<PackageExtractor>
) : DaemonExtractor {
    private var lastExtracted: Path? = null

    override suspend fun extract(): Path {
        lastExtracted?.let {
            if (fileSystem.exists(it.toOkioPath())) return it
        }
        return doExtract().also { lastExtracted = it }
    }

    private suspend fun doExtract(): Path {
        val installationPath = integrationManager.installationPath
        // For example, on Linux this resolves to the installation path followed by
        // jetbrainsd/jetbrainsd.tar.gz.
        val fullPath = installationPath.resolve(daemonArchiveInDistribution().toOkioPath())

        if (!fileSystem.exists(fullPath)) {
            throw IllegalStateException("Daemon archive not found at: $fullPath")
        }

        Logger.info { "Found daemon archive: $fullPath" }

        // determine extractor
        val archiveExtension = FileExtension("tar.gz")
        val extractor = packageExtractors.firstOrNull {
            it.supportedArchiveExtensions.contains(archiveExtension)
        } ?: throw IllegalStateException("No extractor found for tar.gz archives")

        // unpack to temp directory
        val tempDir =
            fileSystem.canonicalize(FileSystem.SYSTEM_TEMPORARY_DIRECTORY) / "jetbrainsd-unpack-${System.currentTimeMillis()}"
        // The millisecond timestamp in the name gives each unpack its own directory, and
        // directories from earlier unpacks are left in place.
        fileSystem.createDirectories(tempDir)

        Logger.debug { "Created temp directory: $tempDir" }

        try {
            extractor.extract(
                archive = fullPath.toNioPath(),
                destination = tempDir.toNioPath(),
                flags = 0
            )

            Logger.info { "Successfully unpacked daemon archive to: $tempDir" }

            // the first entry in tempDir is taken as the daemon bundle
            val unpackedDirs = fileSystem.list(tempDir).toList()
            if (unpackedDirs.isEmpty()) {
                throw IllegalStateException("No directories found after unpacking: $tempDir")
            }

            // If the archive holds several top-level entries, which one is chosen depends on the
            // order that fileSystem.list returns.
            val daemonDir = unpackedDirs.first()

            Logger.debug { "Daemon bundle directory: $daemonDir" }

            return daemonDir.toNioPath()
        } catch (e: Exception) {
            // clean up on failure
            try {
                // Removes the partial unpack after a failure; a cleanup error is only logged, so
                // the original exception is still the one rethrown.
                fileSystem.deleteRecursively(tempDir)
            } catch (cleanupError: Exception) {
                Logger.warn(cleanupError) { "Failed to clean up temp directory: $tempDir" }
            }
            throw e
        }
    }

    private fun daemonArchiveInDistribution(): Path {
        // Mac keeps the archive under Contents with its own archive name, while Linux and Windows
        // share one layout.
        return when (Os.current) {
            Os.Mac -> Path("Contents", "jetbrainsd", "jetbrainsd.app.tar.gz")
            Os.Linux -> Path("jetbrainsd", "jetbrainsd.tar.gz")
            Os.Windows -> Path("jetbrainsd", "jetbrainsd.tar.gz")
        }
    }
}
