package com.jetbrains.toolbox.entry

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * jetbrains:// links as the browser hands them on: a second start passes them to the running program,
 * whose protocol handlers act on them (here the internal-mode switch and the Toolbox plugin uninstall).
 */
class LinkHandOverTest {
  /**
   * A fresh home per test instance, so the start lock and data folder are not shared with other
   * tests.
   */
  private val home = Files.createTempDirectory("tbx-links")
  /**
   * Both folders must exist for -Dtoolbox.jars.path; classes come from the class path instead.
   */
  private val lib = home.resolve("lib").also {
    Files.createDirectories(it.resolve("pluginApi"))
    Files.createDirectories(it.resolve("all"))
  }

  /**
   * Every start shares home and lib, so the second start finds the daemon that the first one
   * started.
   */
  private fun start(log: String, vararg args: String): Process {
    val java = ProcessHandle.current().info().command().get()
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    return ProcessBuilder(
      java, "-cp", classPath, "-Dtoolbox.jars.path=$lib", "-Duser.home=$home",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", *args,
    ).apply {
      environment()["HOME"] = home.toString()
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      // The path of the installed executable inside the data folder, so no start tries to install
      // itself first.
      environment()["APPIMAGE"] = home.resolve("data/JetBrains/Toolbox/bin/jetbrains-toolbox").toString()
      redirectErrorStream(true)
      redirectOutput(home.resolve(log).toFile())
    }.start()
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    // The deadline is 60 seconds of monotonic time, polled every 200 ms.
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (!condition()) {
      // Every wait reports the tail of main.log, the daemon's output, whichever condition timed
      // out.
      assertTrue(System.nanoTime() < end, "$what\n" + Files.readString(home.resolve("main.log")).takeLast(3000))
      Thread.sleep(200)
    }
  }

  /**
   * The log and settings may not exist yet while polling, so a missing file reads as empty instead
   * of throwing.
   */
  private fun Path.textOrEmpty() = if (exists()) readText() else ""

  @Test
  fun `a second start hands links to the running program, which handles them`() {
    // Headless, the program runs while the process it serves (this test) does.
    val main = start("main.log", "--daemon-for-ide", ProcessHandle.current().pid().toString())
    try {
      val appLog = home.resolve("data/JetBrains/Toolbox/logs/toolbox.latest.log")
      // Until this line appears, a second start could find no running program to hand its links
      // to.
      waitFor("the main start did not listen on its socket") { appLog.textOrEmpty().contains("Listening for incoming connections") }

      // Both links go in one second start.
      val second = start(
        "second.log",
        "jetbrains://toolbox/internal/enable",
        "jetbrains://toolbox/plugins/uninstall-plugin?pluginId=org.example.none",
      )
      assertTrue(second.waitFor(1, TimeUnit.MINUTES), "the second start did not end")
      // The second process must end by itself with code 0; its own log is the failure message.
      assertEquals(0, second.exitValue(), Files.readString(home.resolve("second.log")).takeLast(3000))

      val settings = home.resolve("data/JetBrains/Toolbox/.settings.json")
      waitFor("internal mode was not switched on") {
        // Whitespace is removed so the check doesn't depend on how the settings JSON is formatted.
        settings.textOrEmpty().replace(Regex("\\s"), "").contains("\"internal\":{\"enabled\":true")
      }
      waitFor("the plugin link was not handled") {
        // The plugin id names no installed plugin, so the handler's "not found" log line shows the
        // link arrived.
        appLog.textOrEmpty().contains("Plugin org.example.none was not found for uninstallation")
      }
    } finally {
      // The daemon is destroyed even when an assertion fails, and given 30 seconds to exit.
      main.destroy()
      main.waitFor(30, TimeUnit.SECONDS)
    }
  }
}
