/*
 * Extracts a zip archive by running an external tool instead of reading it in-process. On Windows
 * it uses 7z.exe, found in a fixed search order; on other systems it uses unzip, found through the
 * shell environment. Both branches run the tool through ProcessRunner and wait for it to finish.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

/**
 * Pulls a `.zip` archive apart into a target directory.
 *
 * Shipped implementation -> [SystemZipExtractor] (via [extractZip]).
 */
interface ZipExtractor {
    /**
     * Extracts [sourceFile] into [targetDir].
     */
    fun extract(
        installationPath: Path,
        processRunner: ProcessRunner,
        shellEnv: ShellEnvironment,
        sourceFile: Path,
        targetDir: Path,
    )
}

fun extractZip(
  installationPath: Path,
  processRunner: ProcessRunner,
  shellEnv: ShellEnvironment,
  sourceFile: Path,
  targetDir: Path
) {
  // Normalizing removes "." and ".." segments before the paths go to the tool as plain strings, so
  // /a/b/../c.zip becomes /a/c.zip.
  val inPath = sourceFile.normalize().toString()
  val outPath = targetDir.normalize().toString()
  if (Os.isWindows) {
    val sevenzip = locate7zWin32(installationPath)
    // 7-Zip expects the output folder attached to -o with no space, and -y answers yes to its
    // prompts.
    val arguments = listOf("x", "-y", "-o" + outPath, inPath)

    executeProcess(processRunner, sevenzip, arguments)
    return
  }

  val arguments = listOf(inPath, "-d", outPath)
  // If unzip is missing, the code logs the problem and then throws IllegalStateException through
  // error().
  val unzip = shellEnv.findExecutable("unzip") ?: run {
    Logger.error("Cannot find unzip")
    error("Cannot find unzip")
  }

  executeProcess(processRunner, unzip, arguments)
}

private fun executeProcess(processRunner: ProcessRunner, executable: Path, arguments: List<String>) {
  processRunner.executeProcessAndWait(
    file = executable.toFile(),
    arguments = arguments,
  )
}

/**
 * The search checks the installation directory first, then the working directory, and, only in
 * snapshot builds, a path relative to the working directory.
 */
private fun locate7zWin32(installationPath: Path): Path {
  val inAppDir = installationPath.resolve("7z.exe")
  if (Files.exists(inAppDir)) return inAppDir

  val userDir = Paths.get(System.getProperty("user.dir"))
  val inUserDir = userDir.resolve("7z.exe")
  if (Files.exists(inUserDir)) return inUserDir

  if (Build.isSNAPSHOT) { // tests launch
    val forTests = Paths.get("../deps/7z/7z.exe")
    if (Files.exists(forTests)) return forTests
  }

  // This point is reached only when none of the candidate paths exists.
  error("Failed to find 7zip executable in the package")
}
