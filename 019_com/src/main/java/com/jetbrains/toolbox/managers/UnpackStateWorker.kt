/*
 * Moves a build's downloaded package through the Unpacking state. It creates a temp directory
 * named after the build id, picks an extractor by mapping the build's package type to a file
 * extension, extracts into that directory and returns Unpacked. Run, Copy and AppImage packages
 * skip extraction: the file is copied to the command path inside the directory. Failures and
 * cancellation become returned events rather than thrown exceptions, and the directory is deleted
 * first.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Unpacking
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Failed.FailedToCreateTempDirectory
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Failed.FailedToExtractPackage
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class UnpackStateWorker(
    internal val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils
) : ChannelStateWorker<Unpacking> {

    override val state: KClass<Unpacking>
        get() = Unpacking::class

    override suspend fun handle(state: Unpacking): ChannelEvent {
        val build = state.build.build
        // If the directory cannot be created there is nothing to clean up, so InstallFailed
        // carries the exception message directly.
        val tmpDir = try {
            fileUtils.createTempDirectory(build.id.value)
        } catch (e: Exception) {
            Logger.error(e, "Failed to create temp directory")
            return ChannelEvent.InstallFailed(FailedToCreateTempDirectory(e.message))
        }
        try {
            val extractor = findPackageExtractorFor(build.type, build.command)
            // Null means the type is Unknown or no registered extractor lists the extension, so
            // the still-empty directory is removed.
            if (extractor == null) {
                Logger.error("Cannot find an extractor for package type ${build.type}")
                safeDelete(tmpDir)
                return ChannelEvent.InstallFailed(FailedToExtractPackage)
            }

            extractor.extract(state.file, tmpDir, build.stripDirectories)

            // On success the directory is not deleted; it travels with the Unpacked event.
            return ChannelEvent.Unpacked(tmpDir)
        } catch (e: Exception) {
            // Cancellation is turned into a Cancel request instead of a failure and is not
            // rethrown; both paths still clean up below.
            val result = if (e is CancellationException) {
                Logger.info("Unpacking to '$tmpDir' canceled")
                ChannelEvent.Request.Cancel
            } else {
                Logger.error(e, "Failed to extract package to '$tmpDir'")
                ChannelEvent.InstallFailed(FailedToExtractPackage)
            }
            Logger.info("Removing partially extracted files from $tmpDir")
            safeDelete(tmpDir)
            return result
        }
    }

    /**
     * Deletion errors are only logged, so cleanup never replaces the event being returned.
     */
    private fun safeDelete(tmpDir: Path) {
        try {
            fileSystem.deleteRecursively(tmpDir)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't remove temp directory at '$tmpDir'")
        }
    }

    private fun findPackageExtractorFor(
        packageType: ApplicationPackageType,
        command: Path
    ): PackageExtractor? {
        // Example: TarGz becomes "tar.gz", which is then matched against each extractor's
        // supportedArchiveExtensions.
        val extension = when (packageType) {
            ApplicationPackageType.Dmg -> FileExtension("dmg")
            ApplicationPackageType.TarGz -> FileExtension("tar.gz")
            ApplicationPackageType.Zip -> FileExtension("zip")
            ApplicationPackageType.Nsis -> FileExtension("exe")
            ApplicationPackageType.ToolboxWpf -> FileExtension("toolbox_wpf")
            ApplicationPackageType.ElectronBuilderNsis -> FileExtension("nsiselectronbuilder")
            ApplicationPackageType.Run,
            ApplicationPackageType.Copy,
            ApplicationPackageType.AppImage -> return copyPackageExtractor(command)

            ApplicationPackageType.Unknown -> return null
        }

        // The first matching extractor in list order wins; null if none matches.
        return packageExtractors.find { extension in it.supportedArchiveExtensions }
    }

    // Packages that are not archives are placed as-is at the location of their launch command
    private fun copyPackageExtractor(command: Path) = object : PackageExtractor {
        // An empty set means this extractor is never chosen by the extension lookup, only returned
        // directly.
        override val supportedArchiveExtensions: Set<FileExtension> = emptySet()

        override suspend fun extract(archive: Path, targetDirectory: Path, stripDirectories: Int) {
            // Example: command "bin/tool" puts the file at tmpDir/bin/tool, with "bin" created
            // first; stripDirectories is ignored.
            val target = targetDirectory / command
            target.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.copy(archive, target)
        }
    }

}
