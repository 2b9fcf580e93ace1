/*
 * Starts a macOS tool by the first route that applies: for background launches, the executable
 * named in the bundle's property list. Otherwise the tool's command is run when the folder is not
 * itself the app bundle, or else /usr/bin/open is run on the bundle, each route rebuilding the
 * argument list.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class MacOSProcessLauncher(
    private val fileSystem: FileSystem,
    private val pListHelper: PlistResolver,
    override val processes: ProcessRunner,
) : ProcessLauncher() {

    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters,
    ): ProcessHandle? {
        val installationFolder = toolParameters.installationDirectory
        if (!fileSystem.exists(installationFolder)) {
            errorResult("Application directory not found: $installationFolder")
        }

        val command = toolParameters.command
        val toolArguments = toolParameters.arguments
        val processArguments = processParameters.arguments

        if (processParameters.background) {
            val executable = pListHelper.resolveExecutablePath(installationFolder.toNioPath())
            if (executable != null) {
                // Tool arguments are included only when process arguments exist, so with no
                // process arguments the executable starts with an empty list.
                val allArguments = buildList {
                    if (processArguments.isNotEmpty()) {
                        addAll(toolArguments)
                        addAll(processArguments)
                    }
                }
                return executeProcess(executable.toFile(), processParameters.copy(arguments = allArguments))
            }
        }
        // Also taken when no app bundle is found under the folder, since null differs from the
        // folder; tool arguments precede process arguments.
        if (fileSystem.getMacAppUnderDirectory(installationFolder) != installationFolder && command != null) {
            return executeProcess(
                getExecutable(command, installationFolder),
                processParameters.copy(arguments = toolArguments + processArguments)
            )
        }

        // Without a bundle under the folder, open targets the installation folder itself.
        val args = arguments((fileSystem.getMacAppUnderDirectory(installationFolder) ?: installationFolder).toFile(), processArguments, toolArguments)
        if (processParameters.useOpenW) {
            // Inserted at index 0 so open gets -W, which waits for the app to exit, ahead of -n.
            args.add(0, "-W")
        }
        return executeProcess(File("/usr/bin/open"), processParameters.copy(arguments = args))
    }

    private fun getExecutable(
        commandPath: Path,
        installPath: Path,
    ): File {
        return (when {
            // An existing command path wins; otherwise the property-list executable is used, and
            // if that is null the missing command path is returned anyway.
            fileSystem.exists(commandPath) -> commandPath.toFile()
            else -> pListHelper.resolveExecutablePath(installPath.toNioPath())?.toFile()
        }) ?: commandPath.toFile()
    }

    private fun arguments(appDirectory: File, processArguments: List<String>, toolArguments: List<String>): MutableList<String> {
        assertNotMainThread("java.io.File.canonicalPath")
        // For tool args [a] and process args [b] on /Apps/X.app this yields [-n, /Apps/X.app,
        // --args, a, b]; --args is left out when both lists are empty.
        return mutableListOf<String>("-n", appDirectory.getCanonicalPath()).apply {
            if (processArguments.isNotEmpty() || toolArguments.isNotEmpty()) {
                add("--args")
                addAll(toolArguments) //placed before custom arguments
                addAll(processArguments)
            }
        }
    }
}
