/*
 * Handles the Unpacking state in four steps: create a temp directory named from the build id, pick
 * an extractor by package type, extract the downloaded file into that directory, and return
 * Unpacked with it. Package types that need no unpacking get an ad hoc extractor that copies the
 * file into the directory. If no extractor matches, extraction fails or the coroutine is
 * cancelled, the directory is deleted and InstallFailed or Request.Cancel is returned. If the
 * directory cannot be created, InstallFailed is returned before anything is extracted.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.toToolsType
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

@VisibleForTesting
internal class UnpackStateWorker(
    internal val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils
) : ChannelStateWorker<ChannelState.Unpacking> {
    override val state: KClass<ChannelState.Unpacking>
        get() = ChannelState.Unpacking::class

    override suspend fun handle(state: ChannelState.Unpacking): ChannelEvent {
        val build = state.build.build
        // On failure the method returns at once, since no directory exists yet that would need
        // cleanup.
        val targetDir = try {
            fileUtils.createTempDirectory(build.id.value).toOkioPath()
        } catch (e: Exception) {
            Logger.error(e, "Failed to create temp directory")
            return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToCreateTempDirectory(e.message))
        }
        return try {
            // build.command, when present, is only used by copy-style types, to name the copied
            // file inside the target directory.
            val packageExtractor = findPackageExtractorFor(build.type.toToolsType(), build.command?.toNioPath())
            // The directory was already created, so it is deleted here even though nothing was
            // extracted.
            if (packageExtractor == null){
                Logger.error("Cannot find an extractor for package type ${build.type}")
                safeDelete(targetDir.toNioPath())
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToExtractPackage)
            }
            packageExtractor.extract(state.file.toNioPath(), targetDir.toNioPath(), build.stripDirectories)
            // Extraction can finish after cancellation without throwing; ensureActive then throws
            // CancellationException, so the catch below deletes the output instead of returning
            // Unpacked.
            currentCoroutineContext().ensureActive()
            ChannelEvent.Unpacked(targetDir)
        } catch (ex: Exception) {
            // On the JVM, coroutine cancellation uses this same CancellationException class, so a
            // cancelled job is turned into a Cancel request here instead of being rethrown.
            if (ex is CancellationException) {
                Logger.info("Unpacking to '$targetDir' canceled")
                ChannelEvent.Request.Cancel
            } else {
                Logger.error(ex, "Failed to extract package to '$targetDir'")
                ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToExtractPackage)
            }.also {
                Logger.info("Removing partially extracted files from $targetDir")
                safeDelete(targetDir.toNioPath())
            }
        }
    }

    /**
     * Errors from deletion are logged and swallowed, so cleanup never replaces the event being
     * returned.
     */
    private fun safeDelete(tmpDir: Path) {
        try {
            fileSystem.deleteRecursively(tmpDir.toOkioPath())
        } catch (e: Exception) {
            Logger.error(e, "Couldn't remove temp directory at '$tmpDir'")
        }
    }


    /**
     * Archive types map to an extension that is matched against each extractor's
     * supportedArchiveExtensions, and the first match in list order wins; for example, TarGz gives
     * "tar.gz". Copy-style types return the copying extractor directly, and Unknown returns null.
     */
    private fun findPackageExtractorFor(packageType: ApplicationPackageType, command: Path?): PackageExtractor? {
        val extension: FileExtension = when (packageType) {
            ApplicationPackageType.Dmg -> {
                FileExtension("dmg")
            }

            ApplicationPackageType.Zip -> {
                FileExtension("zip")
            }

            ApplicationPackageType.TarGz -> {
                FileExtension("tar.gz")
            }

            ApplicationPackageType.Nsis -> {
                FileExtension("exe")
            }

            ApplicationPackageType.InnoSetup -> {
                return copyPackageExtractor(command)
            }

            ApplicationPackageType.Run -> {
                return copyPackageExtractor(command)
            }

            ApplicationPackageType.ToolboxWpf -> {
                FileExtension("toolbox_wpf")
            }

            ApplicationPackageType.AppImage -> {
                return copyPackageExtractor(command)
            }

            ApplicationPackageType.Copy -> {
                return copyPackageExtractor(command)
            }

            ApplicationPackageType.ElectronBuilderNsis -> {
                FileExtension("nsiselectronbuilder")
            }

            ApplicationPackageType.Unknown -> return null
        }
        return packageExtractors.firstOrNull { packageExtractor ->
            extension in packageExtractor.supportedArchiveExtensions
        }
    }

    // Packages that need no unpacking are copied as they are into the target directory
    private fun copyPackageExtractor(command: Path?): PackageExtractor {
        return object : PackageExtractor {
            /**
             * With an empty set, this extractor can never be picked by the extension lookup; it
             * also ignores stripDirectories.
             */
            override val supportedArchiveExtensions: Set<FileExtension> = emptySet()

            override suspend fun extract(archive: Path, targetDirectory: Path, stripDirectories: Int) {
                val baseDirectory = targetDirectory.normalize()
                // The copy is named by command when given, otherwise by the archive's file name.
                // With base /tmp/x, "bin/app" gives /tmp/x/bin/app, while "../y" normalizes to
                // /tmp/y.
                val target = baseDirectory.resolve(command ?: archive.fileName).normalize()
                // This rejects targets outside the base directory, such as "../y" or an absolute
                // command, and a command like "." that resolves to the base itself. The resulting
                // IllegalArgumentException is caught in handle and becomes InstallFailed.
                require(target.startsWith(baseDirectory) && target != baseDirectory) {
                    "Package target '$target' is not inside '$baseDirectory'"
                }
                fileSystem.copy(archive.toOkioPath(), target.toOkioPath())
            }
        }
    }
}
