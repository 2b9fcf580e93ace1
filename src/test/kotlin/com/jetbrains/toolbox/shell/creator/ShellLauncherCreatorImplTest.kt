/*
 * Points a launcher path at the tool's executable through a symlink, then runs
 * ShellLauncherCreatorImpl with the Linux launcher generator over it. The launcher must become a
 * regular file holding a script that runs the executable. The executable behind the old link must
 * keep its contents.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.io.SystemFilePermissions
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class ShellLauncherCreatorImplTest {
  private val directory = Files.createTempDirectory("toolbox-shell-launcher").toOkioPath()

  @Test
  fun `a launcher path that is a symlink is replaced and its target is left alone`() {
    val fs = FileSystem.SYSTEM
    val installDir = directory / "idea"
    val executable = installDir / "bin" / "idea.sh"
    fs.createDirectories(executable.parent!!)
    fs.write(executable) { writeUtf8("#!/bin/sh\necho original\n") }
    val launcher = directory / "bin" / "idea"
    fs.createDirectories(launcher.parent!!)
    // Writing through this link would change idea.sh itself, which the first assertion rules out.
    fs.createSymlink(launcher, executable)

    val generator = LinuxCommonLauncherGenerator("Toolbox Test", ExecutableResolverImpl(fs, ExecutablePathResolver.DEFAULT))
    ShellLauncherCreatorImpl(generator, fs, SystemFilePermissions)
      .createLauncher(ToolInfo(installDir, executable, "idea", hidden = false), launcher)

    assertEquals("#!/bin/sh\necho original\n", fs.read(executable) { readUtf8() })
    assertNull(fs.metadata(launcher).symlinkTarget)
    // The generated script must run the executable, in single quotes, under nohup.
    assertTrue(fs.read(launcher) { readUtf8() }.contains("nohup '$executable'"))
  }
}
