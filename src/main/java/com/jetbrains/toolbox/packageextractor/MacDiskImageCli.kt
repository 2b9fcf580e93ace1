/*
 * Wraps the macOS disk-image command-line tools, picking `diskutil image` or `hdiutil` once per
 * instance and building the matching arguments for a read-only attach and a forced detach. The
 * choice comes from the constructor, which defaults to the TOOLBOX_MAC_DISK_IMAGE_TOOL environment
 * variable; Auto is resolved from the OS major version on first use. Executables are looked up
 * through the shell environment on each access, with a fixed system path as fallback. Leaked
 * devices are always found by parsing `hdiutil info` text, whichever tool did the attaching.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

class MacDiskImageCli(
  private val processRunner: ProcessRunner,
  private val shellEnvironment: ShellEnvironment,
  private val choice: MacDiskImageToolChoice = choiceFromEnvironment(),
) {

  /**
   * Lazy, so the tool decision and its log line happen once per instance, on the first call that
   * needs the tool.
   */
  private val useDiskutil: Boolean by lazy {
    val use = when (choice) {
      MacDiskImageToolChoice.Diskutil -> true
      MacDiskImageToolChoice.Hdiutil -> false
      // `diskutil image` is used from macOS 26 on.
      MacDiskImageToolChoice.Auto -> macOsMajorVersion(Os.currentVersion) >= 26
    }
    val reason = if (choice == MacDiskImageToolChoice.Auto) "macOS ${Os.currentVersion}" else "forced by TOOLBOX_MAC_DISK_IMAGE_TOOL"
    Logger.info("macOS disk image tool: ${if (use) "diskutil image" else "hdiutil"} ($reason)")
    use
  }

  val toolName: String get() = if (useDiskutil) "diskutil image" else "hdiutil"

  suspend fun attach(image: Path, mountPoint: Path, output: ProcessOutputHandler) {
    val arguments = if (useDiskutil) {
      listOf("image", "attach", "--readOnly", "--nobrowse",
             "--mountPoint", mountPoint.toString(), image.toString())
    }
    else {
      listOf("attach",
             "-readonly", "-noautoopen", "-noautofsck", "-noverify",
             "-nobrowse", "-mountpoint", mountPoint.toString(), image.toString())
    }

    // The same handler receives both standard output and standard error.
    processRunner.runProcessCancellable(executable, arguments, output, output)
  }

  /** Returns whether a device was actually detached. Idempotent — silently skips a missing target. */
  fun detachForce(target: String): Boolean {
    val arguments = if (useDiskutil) {
      listOf("eject", "force", target)
    }
    else {
      listOf("detach", "-force", target)
    }
    val output = StringBuilder()
    val collectOutput = ProcessOutputHandler.ReadLineByLine { output.append(it).append('\n') }
    // Any exception from the run, including one from the one-minute timeout, is reported as false
    // rather than rethrown; the collected output is logged at trace level.
    return try {
      processRunner.executeProcessAndWait(executable, arguments, null, collectOutput, collectOutput, timeout = 1.minutes)
      Logger.info("Detached $target with $toolName")
      true
    }
    catch (e: Exception) {
      Logger.trace("Nothing to detach at $target with $toolName: ${e.message}. Output:\n$output")
      false
    }
  }

  /**
   * Device nodes attached from [image], found by scanning `hdiutil info`. Returns empty when none
   * are found or the command fails.
   */
  fun leakedDevicesBacking(image: Path): List<String> {
    val output = StringBuilder()
    val collectOutput = ProcessOutputHandler.ReadLineByLine { output.append(it).append('\n') }
    // A failure is only logged, so whatever output was collected before it is still parsed below.
    try {
      processRunner.executeProcessAndWait(hdiutil, listOf("info"), null, collectOutput, collectOutput, timeout = 1.minutes)
    }
    catch (e: Exception) {
      Logger.warn(e, "`hdiutil info` failed; cannot locate a leaked device for $image")
    }
    return attachedDeviceNodesFor(output.toString(), image)
  }

  private val executable: Path get() = if (useDiskutil) diskutil else hdiutil

  // Prefer the PATH-resolved binary; fall back to the absolute system path when it is not found.
  private val hdiutil: Path get() = shellEnvironment.findExecutable("hdiutil") ?: Paths.get("/usr/bin/hdiutil")
  private val diskutil: Path get() = shellEnvironment.findExecutable("diskutil") ?: Paths.get("/usr/sbin/diskutil")
}

/**
 * Takes the text before the first dot, so "15.3.1" gives 15 and "26" gives 26; unparsable text
 * such as "abc" gives 0, which makes Auto pick hdiutil.
 */
@VisibleForTesting
internal fun macOsMajorVersion(osVersion: String): Int = osVersion.substringBefore('.').trim().toIntOrNull() ?: 0

private fun choiceFromEnvironment(): MacDiskImageToolChoice {
  // Unset or blank means Auto.
  val value = System.getenv("TOOLBOX_MAC_DISK_IMAGE_TOOL")?.takeUnless { it.isBlank() } ?: return MacDiskImageToolChoice.Auto
  // Names match case-insensitively, so "HDIUTIL" selects Hdiutil; an unknown value logs a warning
  // and falls back to Auto.
  return MacDiskImageToolChoice.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: run {
    Logger.warn("Ignoring TOOLBOX_MAC_DISK_IMAGE_TOOL=$value, expected one of ${MacDiskImageToolChoice.entries.joinToString { it.name.lowercase() }}")
    MacDiskImageToolChoice.Auto
  }
}

private val IMAGE_PATH_LINE = Regex("""image-path\s*:\s*(.+)""")
/**
 * Only a whole-disk node followed by whitespace or end of line matches, so "/dev/disk4s1" is
 * skipped while "/dev/disk4" is kept.
 */
private val DEVICE_NODE_LINE = Regex("""^(/dev/disk\d+)(?:\s|$)""")

/**
 * Scans `hdiutil info` output for the device nodes whose `image-path` is [image].
 */
@VisibleForTesting
internal fun attachedDeviceNodesFor(hdiutilInfo: String, image: Path): List<String> {
  val imagePath = image.toString()
  // Keeps devices in first-seen order and drops repeats.
  val devices = LinkedHashSet<String>()
  // Holds the most recent image-path; device lines that follow belong to it until the next
  // image-path line.
  var currentImage: String? = null
  hdiutilInfo.lineSequence().forEach { raw ->
    val line = raw.trim()
    val imageMatch = IMAGE_PATH_LINE.matchEntire(line)
    if (imageMatch != null) {
      currentImage = imageMatch.groupValues[1].trim()
      return@forEach
    }
    // Plain string equality with image.toString(), so the output must use the same path form as
    // the caller's Path.
    if (currentImage != imagePath) return@forEach
    DEVICE_NODE_LINE.find(line)?.let { devices += it.groupValues[1] }
  }
  return devices.toList()
}
