/*
 * Produces a patched copy of an installed tool from a Patching channel state. handle creates a
 * temporary directory, then execute wipes it, copies the base installation into it and runs each
 * downloaded patch as an external process built from the patch's command template. Each process's
 * stdout and stderr lines are logged and matched against the patch's stop words, and a match
 * aborts the patch. On macOS the patched bundle's code signature is then checked or repaired. Any
 * exception makes handle delete the copy and return PatchingFailed, unless the coroutine itself
 * was cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Patching
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.toToolInstance
import java.nio.file.Files
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class PatchingStateWorker(
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils,
  private val shellEnvironment: ShellEnvironment,
  private val processRunner: ProcessRunner,
  private val signatureVerifier: BundleSignatureVerifier,
) : ChannelStateWorker<Patching> {
  /**
   * Binds this worker to the Patching state class it accepts.
   */
  override val state: KClass<Patching>
    get() = Patching::class

  /**
   * The returned PatchingSuccessful carries the directory, so on success the caller takes over the
   * patched copy; on failure it is removed here.
   */
  override suspend fun handle(state: Patching): ChannelEvent {
    val patchedCopy = createPatchedCopyDirectory(state)

    try {
      execute(state.toToolInstance(), state.patches, patchedCopy)
      return ChannelEvent.PatchingSuccessful(patchedCopy)
    } catch (e: Exception) {
      deletePatchedCopyDirectory(patchedCopy)
      // Runs after cleanup: if the failure came from cancellation, this rethrows so the coroutine
      // ends cancelled instead of reporting PatchingFailed.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to apply patch: ${e.message}")
      return ChannelEvent.PatchingFailed
    }
  }

  private fun createPatchedCopyDirectory(state: Patching): Path {
    return fileUtils.createTempDirectory(state.build.build.id.value).toOkioPath()
  }

  private fun deletePatchedCopyDirectory(directory: Path) {
    // Deletion errors are only logged so that they cannot replace the patch failure being handled.
    try {
      fileSystem.deleteRecursively(directory)
    } catch (e: Exception) {
      Logger.error(e, "Couldn't remove the patched copy at '$directory'")
    }
  }

  /**
   * Cleans [targetDirectory] dir and copies [baseImage] there.
   * apply patches to [targetDirectory] folder
   */
  suspend fun execute(
    baseImage: ToolInstance,
    downloadedPatches: List<Pair<ToolPatch, Path>>,
    targetDirectory: Path,
  ) {
    Logger.debug("Using $baseImage as base")
    val baseImagePath = baseImage.channel.installationDirectory
    // execute deletes targetDirectory below, so patching into the base installation itself would
    // wipe the source before copying.
    if (baseImagePath == targetDirectory) {
      errorResult("Cannot patch into existing feed item!")
    }

    val message = "Failed to clean $targetDirectory"
    // Clearing first means the copy starts from exactly the base image, even if the directory
    // already has content.
    runCatching { fileSystem.deleteRecursively(targetDirectory) }
      .onFailure {
        errorResult("$message: ${it.message}", it)
      }
    Logger.debug("Copying base image to $targetDirectory")
    fileSystem.copyRecursively(baseImagePath, targetDirectory)

    Logger.debug("Applying patches to $targetDirectory")
    // Patches are applied in list order, each on top of the previous result; an empty list leaves
    // a plain copy of the base.
    for ((patch, path) in downloadedPatches) {
      applyPatch(baseImage, targetDirectory, patch, path)
    }

    // Signature checking runs only on macOS.
    if (!Os.isMac) {
      return
    }

    ensurePatchedBundleSignatureIsValid(targetDirectory)
  }

  private suspend fun ensurePatchedBundleSignatureIsValid(targetDirectory: Path) {
    val bundleRoot = resolveBundleRoot(targetDirectory)
    // Only Unrepairable aborts the patching; the other outcomes are logged and accepted.
    when (val outcome = repairPatchedMacBundleSignature(bundleRoot, fileSystem, signatureVerifier)) {
      is SignatureRepairOutcome.AlreadyValid -> Logger.debug(
        "Patched bundle $bundleRoot has a valid code signature"
      )

      is SignatureRepairOutcome.Repaired -> Logger.info(
        "Repaired the code signature of patched bundle $bundleRoot by removing files not sealed by the new build"
      )

      is SignatureRepairOutcome.Skipped -> Logger.info(
        "Skipping code-signature repair for $bundleRoot: ${outcome.reason}"
      )

      is SignatureRepairOutcome.Unrepairable -> errorResult(
        "Patched bundle $bundleRoot has an invalid code signature that could not be repaired; falling back to a full download"
      )
    }
  }

  /**
   * Returns [target] itself when it contains `Contents`, otherwise the first `.app` entry
   * directly below it, falling back to [target].
   */
  private fun resolveBundleRoot(target: Path): Path {
    if (fileSystem.exists(target.resolve("Contents"))) {
      return target
    }
    // listOrNull gives null when target cannot be listed, so that case also falls back to target.
    return fileSystem.listOrNull(target)?.firstOrNull { it.name.endsWith(".app") } ?: target
  }

  private suspend fun applyPatch(baseImage: ToolInstance, target: Path, patch: ToolPatch, downloadedPatchFile: Path) {
    Logger.info(
      "Patching $target with $patch downloaded to $downloadedPatchFile"
    )
    val commandFromJson = patch.command
    // An empty command has no executable, and command.first() below would fail.
    if (commandFromJson.isEmpty()) {
      Logger.error("Failed to read patch command form JSON")
      errorResult("Failed to read patch command form JSON")
    }

    if (patch.type != PatchFormat.IntelliJ) {
      errorResult("Unsupported patch type: ${patch.type}")
    }

    val message = "Java not found from $baseImage"

    val javaPath = runCatching { resolveJavaPath(baseImage) }
      .getOrElse { errorResult("$message: ${it.message}", it) }

    // Canonical absolute paths are substituted because the process runs with the executable's
    // parent as its working directory.
    val patchFilePath = fileSystem.canonicalize(downloadedPatchFile).toString()
    val installDirFilePath = fileSystem.canonicalize(target).toString()
    val nativeJavaPath = fileSystem.canonicalize(javaPath).toString()
    // Example: the template ["%JAVA_PATH%", "-jar", "%PATCH_FILE%", "%INSTALL_DIRECTORY%"] becomes
    // ["/opt/app/bin/java", "-jar", "/tmp/p.jar", "/tmp/copy"].
    val command = commandFromJson.map {
      it.replace("%JAVA_PATH%", nativeJavaPath)
        .replace("%PATCH_FILE%", patchFilePath)
        .replace("%INSTALL_DIRECTORY%", installDirFilePath)
    }

    val exe = command.first()
    // The first element is used as a literal path if it exists; otherwise it is looked up through
    // the shell environment.
    val executable = java.nio.file.Path.of(exe).takeIf { Files.exists(it) }
      ?: shellEnvironment.findExecutable(exe)
      ?: errorResult("Can't find patch command $exe")

    val args = command.drop(1)
    // Cancellation point before the external process starts.
    yield()

    // Set from the output callbacks and read only after the process exits, so a stop word does not
    // stop the process early.
    var stopwordDetected = false

    val failureMessage = "Failed to apply $patch"
    runCatching {
      processRunner.executeProcessAndWait(
        path = executable,
        arguments = args,
        workingDir = executable.parent,
        handleOut = logOutput(stopWordsFilter(patch, StopWordsStream.STDOUT) {
          stopwordDetected = true
        }),
        handleErr = logOutput(stopWordsFilter(patch, StopWordsStream.STDERR) {
          stopwordDetected = true
        })
      )
    }.onFailure {
      errorResult("$failureMessage: ${it.message}", it)
    }
    Logger.debug("Patch $patch application process finished")

    if (stopwordDetected) {
      errorResult("Patch process failed with a stop word")
    }

    // Cancellation point before the next patch is applied.
    yield()

    return
  }

  private enum class StopWordsStream {
    STDOUT,
    STDERR,
  }

  /**
   * A patch without asserts or stop words for this stream yields an empty list.
   */
  private fun assertStopWords(item: ToolPatch, stream: StopWordsStream): List<String> {
    val assertForStream = when (stream) {
      StopWordsStream.STDERR -> item.asserts?.stopwords?.stderr
      StopWordsStream.STDOUT -> item.asserts?.stopwords?.stdout
    }
    return assertForStream ?: emptyList()
  }

  private fun stopWordsFilter(patch: ToolPatch, stream: StopWordsStream, stopWordDetected: () -> Unit): (String) -> Unit {
    val words = assertStopWords(patch, stream)
    // With no stop words, lines are only logged and never flagged.
    if (words.isEmpty()) return {}

    // The words are joined as regex alternatives without escaping, e.g. ["error", "fail.*"]
    // becomes "(error)|(fail.*)".
    val commonRegex = buildString {
      for (word in words) {
        if (isNotEmpty()) {
          append("|")
        }
        append("($word)")
      }
    }
    Logger.debug("Expression $stream $commonRegex")

    // Case-insensitive, and containsMatchIn matches anywhere in a line, so "Fatal ERROR" matches
    // "error".
    val expression = Regex(commonRegex, RegexOption.IGNORE_CASE)
    return { msg ->
      if (expression.containsMatchIn(msg)) {
        stopWordDetected()
        Logger.warn("Detected stop word in patcher process output: $msg")
      }
    }
  }

  /**
   * Tries the tool's declared javaPath under the installation first, then a search of the whole
   * installation directory.
   */
  private fun resolveJavaPath(baseImage: ToolInstance): Path {
    val nullableJavaPath = baseImage.tool.javaPath
    if (nullableJavaPath != null) {
      val under = baseImage.channel.installationDirectory.resolve(nullableJavaPath)
      if (fileSystem.exists(under)) {
        return under
      }
    }

    val actual = findJava(baseImage.channel.installationDirectory)
    if (actual != null && fileSystem.exists(actual)) return actual

    // Thrown to applyPatch, whose runCatching turns it into the "Java not found" error.
    error("Patch failed. JRE not found")
  }

  private fun findJava(path: Path): Path? {
    // The file name searched for depends on the OS.
    val filename = if (Os.isWindows) {
      "java.exe"
    } else {
      "java"
    }
    // Takes the first regular file with that name in listRecursively's traversal order, so with
    // several runtimes the choice depends on that order.
    return fileSystem.listRecursively(path)
      .filter { it.name == filename && fileSystem.metadata(it).isRegularFile }
      .firstOrNull()
  }
}

/** The patcher's output handler (interop has no logOutput): each line is logged, then handed to [onLine]. */
private fun logOutput(onLine: (String) -> Unit) = ProcessOutputHandler.ReadLineByLine { Logger.info(it); onLine(it) }
