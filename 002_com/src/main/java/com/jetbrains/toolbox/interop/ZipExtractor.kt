/*
 * Unpacks a zip archive by launching an external tool and blocking until it finishes. Windows uses
 * 7z, located by locate7zWin32; other systems use unzip, found through the shell environment.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/** Extracts a zip file using 7z on windows or unzip on other OSes */
fun extractZip(shellEnv: ShellEnvironment, fileSystem: FileSystem, sourceFile: Path, targetDir: Path) {
    val normalizedSource = sourceFile.normalized().toString()
    val normalizedTarget = targetDir.normalized().toString()
    if (OS.isWindows()) {
        val sevenzip = locate7zWin32(fileSystem)
        // x extracts with full paths and -y answers yes to prompts; the output directory must
        // follow -o with no space.
        executeProcess(sevenzip, listOf("x", "-y", "-o$normalizedTarget", normalizedSource))
    } else {
        // Mac and Linux can use the UnZip
        val arguments = listOf(normalizedSource, "-d", normalizedTarget)
        val unzip = shellEnv.findExecutable("unzip")
        if (unzip == null) {
            Logger.error("Cannot find unzip")
            // Throws IllegalStateException after logging, so callers see the missing tool as a
            // failure.
            error("Cannot find unzip")
        } else {
            executeProcess(unzip, arguments)
        }
    }
}


private fun executeProcess(path: Path, arguments: List<String>) {
    Processes.executeProcessAndWait(path.toFile(), arguments)
}

/**
 * Checks the application directory, then the working directory, then a relative deps path for
 * SNAPSHOT builds only, and throws if none exists.
 */
private fun locate7zWin32(fileSystem: FileSystem): Path {
    // We are running from the deployed package
    val inAppDir = StandardPaths.applicationDir / "7z.exe"
    if (fileSystem.exists(inAppDir)) {
        return inAppDir
    }

    // Next to the current working directory
    val inUserDir = System.getProperty("user.dir").toPath() / "7z.exe"
    if (fileSystem.exists(inUserDir)) {
        return inUserDir
    }

    if (Build.isSNAPSHOT()) {
        val forTests = "../deps/7z/7z.exe".toPath()
        if (fileSystem.exists(forTests)) {
            return forTests
        }
    }
    error("Failed to find 7zip executable in the package")
}
