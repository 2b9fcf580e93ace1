/*
 * Builds a patched tool installation in a fresh temporary directory by copying the base
 * installation there and then running each downloaded patch as an external process. handle calls
 * execute, which calls applyPatch once per patch in list order. applyPatch finds Java through
 * resolveJavaPath and findJava, fills the paths into the patch's command template, and watches
 * stdout and stderr with regex filters built from the patch's stop words. Failures are raised
 * through errorResult or error; handle then deletes the directory and returns PatchingFailed,
 * otherwise PatchingSuccessful carries the directory.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class PatchingStateWorker(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
) : ChannelStateWorker<ChannelState.Patching> {

    private enum class StopWordsStream {
        STDOUT, STDERR
    }

    override val state = ChannelState.Patching::class

    override suspend fun handle(state: ChannelState.Patching): ChannelEvent {
        // The directory is named from the build id. On success it is handed to the caller inside
        // the event; on failure it is deleted below.
        val tmpDir = fileUtils.createTempDirectory(state.build.build.id, fileSystem)

        try {
            execute(state.toToolInstance(), state.patches, tmpDir)
            return ChannelEvent.PatchingSuccessful(tmpDir)
        } catch (e: Exception) {
            // Cleanup is wrapped so that a deletion error cannot replace the original exception,
            // which is logged next.
            runCatching { fileSystem.deleteRecursively(tmpDir) }
            // The catch also receives CancellationException. ensureActive rethrows when the
            // coroutine was cancelled, so a cancellation propagates instead of being reported as
            // PatchingFailed.
            coroutineContext.ensureActive()
            Logger.error(e, "Failed to apply patch: ${e.message}")
        }
        return ChannelEvent.PatchingFailed
    }

    suspend fun execute(
        baseImage: ToolInstance,
        downloadedPatches: List<Pair<ToolPatch, Path>>,
        targetDirectory: Path,
    ) {
        Logger.debug("Using $baseImage as base")

        val baseImagePath = baseImage.channel.installationDirectory
        // The next step wipes targetDirectory, so patching into the base installation itself would
        // destroy it.
        if (baseImagePath == targetDirectory) {
            errorResult("Cannot patch into existing feed item!")
        }

        // Clearing first ensures no stale files from an earlier attempt survive under the copied
        // image.
        runCatching {
            fileSystem.deleteRecursively(targetDirectory)
        }.onFailure {
            errorResult("Failed to clean $targetDirectory: ${it.message}", it)
        }

        Logger.debug("Copying base image to $targetDirectory")
        fileSystem.copyRecursively(baseImagePath, targetDirectory)

        Logger.debug("Applying patches to $targetDirectory")

        // Patches run sequentially, and each one modifies the result of the previous one; the
        // first failure stops the rest.
        downloadedPatches.forEach { (patch, path) ->
            applyPatch(baseImage, targetDirectory, patch, path)
        }
    }

    private suspend fun applyPatch(
        baseImage: ToolInstance,
        directory: Path,
        patch: ToolPatch,
        patchFile: Path
    ) {
        Logger.info("Patching $directory with $patch downloaded to $patchFile")

        val patchCommand = patch.command
        if (patchCommand.isEmpty()) {
            val errorMessage = "Failed to read patch command form JSON"
            Logger.error(errorMessage)
            errorResult(errorMessage)
        }

        if (patch.type != PatchFormat.IntelliJ) {
            errorResult("Unsupported patch type: ${patch.type}")
        }

        val javaPath = runCatching {
            resolveJavaPath(baseImage)
        }.getOrElse {
            errorResult("Java not found from $baseImage: ${it.message}", it)
        }

        // Canonical absolute paths keep the arguments valid even though the process runs with the
        // executable's parent as its working directory.
        val nativePatchFilePath = fileSystem.canonicalize(patchFile).toString()
        val nativeInstallDirFilePath = fileSystem.canonicalize(directory).toString()
        val nativeJavaPath = fileSystem.canonicalize(javaPath).toString()

        // Substitute placeholders in the patch command
        val processedCommand = patchCommand.map {
            // For example, the template ["%JAVA_PATH%", "-jar", "%PATCH_FILE%",
            // "%INSTALL_DIRECTORY%"] becomes ["/opt/ide/jbr/bin/java", "-jar", "/tmp/p.jar",
            // "/tmp/build"].
            it
                .replace("%JAVA_PATH%", nativeJavaPath)
                .replace("%PATCH_FILE%", nativePatchFilePath)
                .replace("%INSTALL_DIRECTORY%", nativeInstallDirFilePath)
        }

        // The first element is the program. If it is not an existing path, it is looked up by name
        // through StandardPaths.findExecutable.
        val path = processedCommand.first().toPath()
        val executable = when {
            fileSystem.exists(path) -> path
            else -> StandardPaths.findExecutable(processedCommand.first())?.toOkioPath()
                ?: errorResult("Can't find patch command ${processedCommand.first()}")
        }

        val args = processedCommand.drop(1)
        // Gives cancellation a chance before the blocking process call.
        yield()

        // Set from the output callbacks. A match does not stop the process; the flag is only
        // checked after the process exits.
        var stopWordDetected = false

        runCatching {
            Processes.executeProcessAndWait(
                executable.toFile(),
                args,
                executable.parent?.toFile(),
                stopWordsFilter(patch, StopWordsStream.STDOUT, onStopWordDetected = {
                    stopWordDetected = true
                }),
                stopWordsFilter(patch, StopWordsStream.STDERR, onStopWordDetected = {
                    stopWordDetected = true
                }),
            )
        }.onFailure {
            errorResult("Failed to apply $patch: ${it.message}", it)
        }

        Logger.debug("Patch $patch application process finished")

        if (stopWordDetected) {
            errorResult("Patch process failed with a stop word")
        }
        yield()
    }

    /**
     * A missing asserts or stopwords section counts as no stop words.
     */
    private fun assertStopWords(item: ToolPatch, stream: StopWordsStream): List<String> {
        return when (stream) {
            StopWordsStream.STDERR -> item.asserts?.stopwords?.stderr
            StopWordsStream.STDOUT -> item.asserts?.stopwords?.stdout
        } ?: listOf()
    }

    private fun stopWordsFilter(
        patch: ToolPatch, stream: StopWordsStream, onStopWordDetected: () -> Unit,
    ): (String) -> Unit {
        val stopWords = assertStopWords(patch, stream)
        if (stopWords.isEmpty()) {
            // With no stop words, output lines are ignored.
            return {}
        }

        // For example, ["error", "fail.*"] yields "(error)|(fail.*)". Entries are used as regex
        // syntax, not escaped, and are matched case-insensitively anywhere in a line.
        val commonRegex = stopWords.fold("") { acc, s ->
            if (acc.isNotEmpty()) "$acc|($s)" else "($s)"
        }

        Logger.debug("Expression $stream $commonRegex")

        val expression = Regex(commonRegex, RegexOption.IGNORE_CASE)

        return { msg ->
            if (expression.containsMatchIn(msg)) {
                onStopWordDetected()
                Logger.warn("Detected stop word in patcher process output: $msg")
            }
        }
    }

    /**
     * The tool's declared javaPath, resolved against the installation directory, wins when it
     * exists; otherwise the installation is searched.
     */
    private fun resolveJavaPath(baseImage: ToolInstance): Path {
        baseImage.tool.javaPath?.let {
            val javaPathRaw = baseImage.channel.installationDirectory.resolve(it)
            if (fileSystem.exists(javaPathRaw)) {
                return javaPathRaw
            }
        }

        val javaPathActual = findJava(baseImage.channel.installationDirectory)
        if (javaPathActual != null && fileSystem.exists(javaPathActual))
            return javaPathActual

        error("Patch failed. JRE not found")
    }

    /**
     * Returns the first regular file named java or java.exe in traversal order, so with several
     * runtimes present the choice depends on that order; returns null when none exists.
     */
    private fun findJava(path: Path): Path? {
        val filename = if (OS.isWindows()) "java.exe" else "java"

        return fileSystem
            .listRecursively(path)
            .filter { it.name == filename && fileSystem.metadata(it).isRegularFile }
            .firstOrNull()
    }
}
