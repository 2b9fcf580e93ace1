/*
 * Handles the Unpacking channel state by extracting the downloaded package file into a new
 * temporary directory and turning the outcome into a channel event. handle creates the directory
 * from the build id and picks an extractor for the build's package type through
 * findPackageExtractorFor. On success it returns Unpacked with that directory. On every failure
 * path the directory is deleted recursively. Cancellation also deletes it, but rethrows so the
 * coroutine stays cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

import java.util.concurrent.CancellationException

import kotlin.reflect.KClass

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

internal class UnpackStateWorker(
    private val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils,
) : ChannelStateWorker<ChannelState.Unpacking> {
    override val state: KClass<ChannelState.Unpacking>
        get() = ChannelState.Unpacking::class

    override suspend fun handle(state: ChannelState.Unpacking): ChannelEvent {
        val build = state.build.build
        // The directory is created before the try, so a failure while creating it propagates out
        // of handle instead of becoming a Failed event.
        val tmpDir = fileUtils.createTempDirectory(build.id, fileSystem)

        return try {
            val extractor = findPackageExtractorFor(build.type, build.command)

            // Reached for the Unknown type or when no registered extractor supports the mapped
            // extension. The early return skips the catch blocks, so the directory has to be
            // removed here.
            if (extractor == null) {
                Logger.error("Cannot find an extractor for package type ${build.type}")
                fileSystem.deleteRecursively(tmpDir)
                return ChannelEvent.Failed(trl("Failed to extract package."))
            }

            extractor.extract(
                packageFile = state.file,
                destinationDir = tmpDir,
                stripFs = build.stripDirectories
            )
            return ChannelEvent.Unpacked(tmpDir)
        } catch (ce: CancellationException) {
            Logger.info("Removing partially extracted files from $tmpDir")
            fileSystem.deleteRecursively(tmpDir)
            throw ce
        } catch (e: Exception) {
            Logger.error(e, "Failed to extract package.")
            Logger.info("Removing partially extracted files from $tmpDir")
            fileSystem.deleteRecursively(tmpDir)
            return ChannelEvent.Failed(trl("Failed to extract package."))
        }
    }

    /**
     * Run, Copy and AppImage get a new CopyPackageExtractor built around the command path. Unknown
     * yields null. Every other type maps to one file extension, e.g. TarGz to "tar.gz", which is
     * matched against the registered extractors.
     */
    private fun findPackageExtractorFor(packageType: ApplicationPackageType, command: Path): PackageExtractor? {
        val extension = when (packageType) {
            ApplicationPackageType.Run,
            ApplicationPackageType.Copy,
            ApplicationPackageType.AppImage,

            -> return copyPackageExtractor(command)

            ApplicationPackageType.Dmg -> FileExtension("dmg")
            ApplicationPackageType.Zip -> FileExtension("zip")
            ApplicationPackageType.TarGz -> FileExtension("tar.gz")
            ApplicationPackageType.Nsis -> FileExtension("exe")
            ApplicationPackageType.ToolboxWpf -> FileExtension("toolbox_wpf")
            ApplicationPackageType.ElectronBuilderNsis -> FileExtension("nsiselectronbuilder")
            ApplicationPackageType.Unknown -> return null
        }

        // find returns the first extractor listing the extension, so list order decides when
        // several match; it returns null when none does.
        return packageExtractors.find { extension in it.supportedArchiveExtensions }
    }

    private fun copyPackageExtractor(command: Path): CopyPackageExtractor {
        return CopyPackageExtractor(command, fileUtils, fileSystem)
    }
}
