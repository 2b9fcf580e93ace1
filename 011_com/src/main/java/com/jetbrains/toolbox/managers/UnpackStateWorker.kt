/*
 * Handles the Unpacking channel state by extracting the downloaded package into a fresh temporary
 * directory and turning the outcome into a channel event. The extractor is chosen from the build's
 * package type. Copy-style types get a CopyPackageExtractor built around the build command.
 * Archive types are matched by file extension against the injected extractors. An unknown type
 * yields no extractor and a Failed event.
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

class UnpackStateWorker(
    val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils
) : ChannelStateWorker<ChannelState.Unpacking> {
    override val state: KClass<ChannelState.Unpacking> = ChannelState.Unpacking::class

    override suspend fun handle(state: ChannelState.Unpacking): ChannelEvent {
        val build = state.build.build
        val tmpDir = fileUtils.createTempDirectory(build.id, fileSystem)
        // A successful extraction hands the temp directory on in Unpacked, so from then on the
        // next state owns it.
        return try {
            val extractor = findPackageExtractorFor(build.type, build.command)
            if (extractor != null) {
                extractor.extract(state.file, tmpDir, build.stripDirectories)
                ChannelEvent.Unpacked(tmpDir)
            } else {
                Logger.error("Cannot find an extractor for package type ${build.type}")
                fileSystem.deleteRecursively(tmpDir)
                ChannelEvent.Failed(trl("Failed to extract package."))
            }
        } catch (e: CancellationException) {
            Logger.info("Removing partially extracted files from $tmpDir")
            fileSystem.deleteRecursively(tmpDir)
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Failed to extract package.")
            ChannelEvent.Failed(trl("Failed to extract package."))
        }
    }

    private fun findPackageExtractorFor(packageType: ApplicationPackageType, command: Path): PackageExtractor? {
        val extension = when (packageType) {
            // These three types skip the extension lookup and return from the function directly.
            ApplicationPackageType.AppImage,
            ApplicationPackageType.Copy,
            ApplicationPackageType.Run -> return copyPackageExtractor(command)
            ApplicationPackageType.Dmg -> FileExtension("dmg")
            ApplicationPackageType.Zip -> FileExtension("zip")
            ApplicationPackageType.Nsis -> FileExtension("exe")
            ApplicationPackageType.ElectronBuilderNsis -> FileExtension("nsiselectronbuilder")
            ApplicationPackageType.ToolboxWpf -> FileExtension("toolbox_wpf")
            ApplicationPackageType.TarGz -> FileExtension("tar.gz")
            ApplicationPackageType.Unknown -> return null
        }

        // The first matching extractor wins, so list order settles overlaps. For example, Zip
        // picks the first extractor whose supportedArchiveExtensions contains "zip", and gives
        // null if none does.
        return packageExtractors.firstOrNull { extension in it.supportedArchiveExtensions }
    }

    private fun copyPackageExtractor(command: Path): PackageExtractor {
        return CopyPackageExtractor(command, this)
    }
}
