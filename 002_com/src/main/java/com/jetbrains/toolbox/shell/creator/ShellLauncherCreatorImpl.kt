/*
 * Routes each launcher request to a creator chosen by the tool's application type, then logs the
 * created path. IntelliJ-based tools get a script built by the injected generator. Fleet tools get
 * a symlink to the platform's Fleet binary on Linux and macOS, or a script from
 * WindowsCommonLauncherGenerator on Windows. Each creator is built lazily on its first use and
 * reused for every later call, so the OS checks and resolver setup run at most once per instance.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Creates shell launchers for tools, picking a creator by the tool's application type.
 *
 * @param applicationFullNameVersion Passed to the Windows launcher generator used for Fleet
 * @param intellijLauncherGenerator Generator for building IntelliJ shell scripts
 * @param fileSystem Abstraction for file system operations
 *
 * @see SymlinkCreator
 * @see ScriptCreator
 */
public class ShellLauncherCreatorImpl(
    applicationFullNameVersion: String,
    private val intellijLauncherGenerator: ShellLauncherGenerator,
    private val fileSystem: FileSystem,
) : ShellLauncherCreator {

    /**
     * Lazy, so no ScriptCreator is built unless an IntelliJ-based tool is requested.
     */
    private val intellijLauncherCreator by lazy {
        ScriptCreator(
            generator = intellijLauncherGenerator,
            fileSystem = fileSystem,
        )
    }
    private val fleetLauncherCreator by lazy {
        // Maps the OS to the Fleet binary's location under the tool's install dir; for example, on
        // Mac an install dir X gives X/Contents/app/bin/fleet.
        val executablePathResolver = when (OS.type) {
            OS.Type.Linux -> ExecutablePathResolver { it.installDir.resolve("lib/app/bin/fleet") }
            OS.Type.Mac -> ExecutablePathResolver { it.installDir.resolve("Contents/app/bin/fleet") }
            OS.Type.Windows -> ExecutablePathResolver { it.installDir.resolve("app/bin/fleet.exe") }
        }

        val executableResolver = ExecutableResolverImpl(
            fileSystem = fileSystem,
            executablePathResolver = executablePathResolver,
        )
        // The same executableResolver feeds both branches, so the symlink target and the Windows
        // script point at the same binary path.
        val fleetCreator: ShellLauncherCreator = when (OS.type) {
            OS.Type.Linux, OS.Type.Mac -> SymlinkCreator(
                resolver = executableResolver,
                fileSystem = fileSystem,
            )

            OS.Type.Windows -> ScriptCreator(
                generator = WindowsCommonLauncherGenerator(
                    applicationFullNameVersion = applicationFullNameVersion,
                    executableResolver = executableResolver,
                ),
                fileSystem = fileSystem,
            )
        }
        fleetCreator
    }

    override fun createLauncher(tool: ToolInfo, file: Path) {
        getCreator(tool.appType).createLauncher(tool, file)
        // Reached only when creation returns normally; a creator that throws, such as on a
        // directory at the path, skips this log.
        Logger.debug("Shell script for $tool is created: $file")
    }

    /**
     * Exhaustive over AppType, so a new application type will not compile until it gets a creator
     * here.
     */
    private fun getCreator(type: ToolInfo.AppType): ShellLauncherCreator = when (type) {
        ToolInfo.AppType.IntellijBased -> intellijLauncherCreator
        ToolInfo.AppType.Fleet -> fleetLauncherCreator
    }
}
