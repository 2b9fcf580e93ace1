package com.jetbrains.toolbox.entry

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * `--self-check` as the launcher starts it, in its own process with its own home: the start lock,
 * the container, the start-up activities, the arguments and the web server, then exit 0.
 */
class SelfCheckTest {
  @Test
  fun `the self-check start builds the program and exits 0`() {
    val home = Files.createTempDirectory("tbx-self-check")
    // The early entry loads lib/pluginApi and lib/all; the test's class path already holds every
    // class, so both folders stay empty.
    val lib = home.resolve("lib")
    Files.createDirectories(lib.resolve("pluginApi"))
    Files.createDirectories(lib.resolve("all"))
    val java = ProcessHandle.current().info().command().get()
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val process = ProcessBuilder(
      // The start lock is keyed by the user's home, so this start is the main one.
      java, "-cp", classPath, "-Dtoolbox.jars.path=$lib", "-Duser.home=$home",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", "--self-check",
    ).apply {
      environment()["HOME"] = home.toString()
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      // The native launcher (an AppImage) names its own file here; the program runs as installed
      // when that file is in its data folder's bin, else it installs itself there first.
      environment()["APPIMAGE"] = home.resolve("data/JetBrains/Toolbox/bin/jetbrains-toolbox").toString()
      redirectErrorStream(true)
      redirectOutput(home.resolve("out.log").toFile())
    }.start()

    assertTrue(process.waitFor(4, TimeUnit.MINUTES), "the self-check did not end")
    assertEquals(0, process.exitValue(), Files.readString(home.resolve("out.log")).takeLast(4000))
  }
}
