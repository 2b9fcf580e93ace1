/*
 * Starts a Windows tool process, using an explicit command resolved against the installation
 * directory when one is given, or else the single .exe found directly in that directory. Both
 * paths put tool arguments before process arguments in a copy of the process parameters and hand
 * it to executeProcess. Nothing here may run on the main thread, because paths are canonicalized
 * and directories listed.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class WindowsProcessLauncher(
    private val fileSystem: FileSystem,
    override val processes: ProcessRunner,
) : ProcessLauncher() {

    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters,
    ): ProcessHandle? {
        // Asserted before any branch, since the command branch reads canonicalPath and the scan
        // branch lists the directory.
        assertNotMainThread("java.io.File.canonicalPath")
        val command = toolParameters.command
        // An explicit command wins, and the installation folder is then neither checked nor
        // scanned.
        if (command != null) {
            // A relative command bin\tool.exe under C:\T becomes C:\T\bin\tool.exe, and
            // canonicalPath also folds away segments such as "..".
            return executeProcess(
                File(toolParameters.installationDirectory.resolve(command).toFile().canonicalPath),
                processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
            )
        }
        val installationFolder = toolParameters.installationDirectory
        if (!fileSystem.exists(installationFolder)) {
            errorResult("Application directory not found: $installationFolder")
        }
        // Only direct children whose names end in ".exe", case-sensitive, are counted. With zero
        // or several matches, errorResult is reached before files.first().
        val files = fileSystem.list(installationFolder).filter { it.toFile().name.endsWith(".exe") }
        if (files.size != 1) {
            val error = "Too many .exe files: " + files.joinToString(", ")
            Logger.debug(error)
            errorResult(error)
        }
        val executablePath = files.first()
        Logger.debug("Found executable: $executablePath")
        // Tool arguments ["-x"] and process arguments ["f.txt"] give the command line -x f.txt.
        return executeProcess(
            executablePath.toFile(),
            processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
        )
    }
}
