/*
 * Unpacks the daemon bundle shipped inside the installed application into a new temporary
 * directory and returns the bundle's path as a java.nio Path. extract looks under
 * Contents/jetbrainsd in the installation path and takes a .tar.gz archive there. It picks the
 * first injected PackageExtractor supporting tar.gz and unpacks into the system temp directory. A
 * missing directory, archive, extractor or unpacked entry ends in error().
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.nio.file.Path as JavaPath

internal class JbAppDaemonExtractor(
  private val fileSystem: FileSystem,
  private val integrationManager: OSIntegrationManager,
  private val packageExtractors: List<PackageExtractor>
) : DaemonExtractor {
  override suspend fun extract(): JavaPath {
    // Phase 1: Locate the daemon directory inside the installed app
    val appPath = integrationManager.getInstallationPath()
    val daemonDirectory = appPath
      .resolve("Contents")
      .resolve("jetbrainsd")

    if (!fileSystem.exists(daemonDirectory)) {
      error("Daemon directory not found at: $daemonDirectory")
    }

    // Phase 2: Find the .tar.gz archive
    val daemonArchives = fileSystem.list(daemonDirectory).filter { child ->
      child.name.endsWith(".tar.gz")
    }

    if (daemonArchives.isEmpty()) {
      error("No daemon archive found in: $daemonDirectory")
    }

    // Only the first matching archive is unpacked; any others in the directory are ignored.
    val daemonArchive = daemonArchives.first()
    Logger.info { "Found daemon archive: $daemonArchive" }

    // Phase 3: Get the appropriate package extractor
    val tarGzExtension = FileExtension("tar.gz")
    val packageExtractor = packageExtractors.find { extractor ->
      tarGzExtension in extractor.supportedArchiveExtensions
    } ?: error("No extractor found for tar.gz archives")

    // Phase 4: Create temporary directory and unpack
    val tempDir = fileSystem.canonicalize(FileSystem.SYSTEM_TEMPORARY_DIRECTORY)
      .resolve("jetbrainsd-unpack-${System.currentTimeMillis()}")

    fileSystem.createDirectories(tempDir)
    Logger.debug { "Created temp directory: $tempDir" }

    try {
      packageExtractor.extract(daemonArchive, tempDir, 0)
      Logger.info { "Successfully unpacked daemon archive to: $tempDir" }

      // Phase 5: Find the unpacked daemon directory
      val children = fileSystem.list(tempDir).toList()
      if (children.isEmpty()) {
        error("No directories found after unpacking: $tempDir")
      }

      // The first entry is treated as the bundle root, so the archive is expected to unpack into
      // one top-level directory.
      val daemonDir = children.first()
      Logger.debug { "Daemon bundle directory: $daemonDir" }

      // Convert to java.nio.file.Path using toNioPath()
      return daemonDir.toNioPath()
    } catch (e: Exception) {
      // Clean up on error
      try {
        fileSystem.deleteRecursively(tempDir)
      } catch (cleanupError: Exception) {
        Logger.warn(cleanupError) { "Failed to clean up temp directory: $tempDir" }
      }
      throw e
    }
  }
}
