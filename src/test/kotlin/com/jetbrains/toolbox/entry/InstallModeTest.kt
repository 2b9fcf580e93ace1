package com.jetbrains.toolbox.entry

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * `--install` as an update or the first install starts it: the install-mode container comes up, the
 * program copies its own executable into the data folder's bin and exits.
 */
class InstallModeTest {
  @Test
  fun `the install start copies the executable into the data folder and exits 0`() {
    val home = Files.createTempDirectory("tbx-install")
    val lib = home.resolve("lib")
    Files.createDirectories(lib.resolve("pluginApi"))
    Files.createDirectories(lib.resolve("all"))
    // The executable the update unpacked, outside the data folder (the native launcher names it in APPIMAGE).
    val newExecutable = home.resolve("download/jetbrains-toolbox")
    Files.createDirectories(newExecutable.parent)
    newExecutable.writeText("#!/bin/sh\n")
    val java = ProcessHandle.current().info().command().get()
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val process = ProcessBuilder(
      java, "-cp", classPath, "-Dtoolbox.jars.path=$lib", "-Duser.home=$home",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", "--install",
    ).apply {
      environment()["HOME"] = home.toString()
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      environment()["APPIMAGE"] = newExecutable.toString()
      redirectErrorStream(true)
      redirectOutput(home.resolve("out.log").toFile())
    }.start()

    assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the install start did not end")
    val log = Files.readString(home.resolve("out.log")).takeLast(4000)
    assertEquals(0, process.exitValue(), log)
    val installed = home.resolve("data/JetBrains/Toolbox/bin/jetbrains-toolbox")
    assertTrue(installed.exists(), log)
    assertEquals("#!/bin/sh\n", installed.readText())
  }
}
