package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.processRunnerModule
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication

/**
 * Launching an installed tool on Linux: the launcher the tools module binds there, on the process
 * runner the program registers, starts the tool's command from its installation directory.
 */
class LinuxToolLaunchTest {
  @Test
  fun `a tool is launched from its installation directory with its arguments`() {
    val bin = Files.createDirectories(Files.createTempDirectory("tbx-tool").resolve("bin"))
    val script = bin.resolve("run.sh")
    script.writeText("#!/bin/sh\necho \"\$PWD \$*\" > \"\$(dirname \"\$0\")/launched\"\n")
    script.toFile().setExecutable(true)
    val processes = koinApplication { modules(processRunnerModule) }.koin.get<ProcessRunner>()

    // The command is relative to the installation directory (here bin/ and run.sh).
    val handle = LinuxProcessLauncher(processes, FileSystem.SYSTEM)
      .launch(ToolParameters.of(script.toOkioPath(), listOf("--tool-arg")), ProcessParameters(arguments = listOf("project")))

    assertNotNull(handle).onExit().get(20, TimeUnit.SECONDS)
    assertEquals("${bin.toRealPath()} --tool-arg project", bin.resolve("launched").readText().trim())
  }
}
