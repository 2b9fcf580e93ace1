/*
 * Runs the launcher's main class in a child JVM for one-shot command-line options and checks the
 * files each option leaves behind. A temporary home is created when the test instance is built,
 * and run() points user.home, HOME and the XDG variables into it, so everything the child writes
 * lands under that home. Each run waits up to two minutes for the child. A hang, or a non-zero
 * exit with the tail of the combined log, fails the test. The tests then read desktop entries,
 * settings JSON and Java preference files from under the home.
 */
package com.jetbrains.toolbox.entry

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Command-line jobs that do their work and exit, each started as the launcher starts it, in its own
 * process with its own home (the program writes only there).
 */
class CommandLineJobsTest {
  /**
   * One home per test instance, so consecutive run() calls in a test share it: the uninstall run
   * sees the entries the integrate run wrote.
   */
  private val home = Files.createTempDirectory("tbx-cli")
  /**
   * Sits under the XDG_DATA_HOME that run() sets (home/data), which is where the tests seed and
   * read the program's folders.
   */
  private val data = home.resolve("data/JetBrains")

  private fun run(vararg args: String) {
    val lib = home.resolve("lib")
    // Both folders must exist for the launcher started with -Dtoolbox.jars.path=lib; they stay
    // empty because every class comes from the class path passed below.
    Files.createDirectories(lib.resolve("pluginApi"))
    Files.createDirectories(lib.resolve("all"))
    // Starts the child with the same java executable as the test JVM; get() throws if the platform
    // reports no command for this process.
    val java = ProcessHandle.current().info().command().get()
    // The Surefire property holds the full test class path under Maven; otherwise the JVM's own
    // class path is used.
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val process = ProcessBuilder(
      java, "-cp", classPath, "-Dtoolbox.jars.path=$lib", "-Duser.home=$home",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", *args,
    ).apply {
      // HOME and the three XDG variables all point into the temporary home, so the child never
      // touches the real user's folders.
      environment()["HOME"] = home.toString()
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      // Installed: the launcher is the one in the data folder's bin.
      environment()["APPIMAGE"] = data.resolve("Toolbox/bin/jetbrains-toolbox").toString()
      // Merging stderr into out.log lets the failure message below show both streams in order.
      redirectErrorStream(true)
      redirectOutput(home.resolve("out.log").toFile())
    }.start()
    // waitFor returns false on timeout, so a hung child fails here rather than at exitValue, which
    // would throw while it still runs.
    assertTrue(process.waitFor(2, TimeUnit.MINUTES), "${args.toList()} did not end")
    // On a non-zero exit the message is the last 3000 characters of out.log.
    assertEquals(0, process.exitValue(), Files.readString(home.resolve("out.log")).takeLast(3000))
  }

  /**
   * Drops every whitespace character so JSON checks don't depend on formatting, e.g. `"allow":
   * true` becomes `"allow":true`.
   */
  private fun Path.compact() = readText().replace(Regex("\\s"), "")

  @Test
  fun `integrate-into-system adds the desktop entries and uninstall removes them`() {
    // The autostart entry goes under XDG_CONFIG_HOME (home/config), and the menu entry under
    // home/.local/share.
    val autostart = home.resolve("config/autostart/jetbrains-toolbox.desktop")
    val menuEntry = home.resolve(".local/share/applications/jetbrains-toolbox.desktop")
    run("--integrate-into-system")
    assertTrue(autostart.exists() && menuEntry.exists())
    // The menu entry must also declare the jetbrains scheme handler, not just exist.
    assertTrue("x-scheme-handler/jetbrains" in menuEntry.readText())
    run("--uninstall")
    // Both files must be gone after uninstall; either one left fails.
    assertFalse(autostart.exists() || menuEntry.exists())
  }

  @Test
  fun `copy-settings-to-dev copies the data folder to Toolbox-Dev`() {
    // Seeds a settings file in the normal data folder so the copy has something to carry over.
    data.resolve("Toolbox").createDirectories().resolve(".settings.json").writeText("""{"ui":{"theme":"Light"}}""")
    run("--copy-settings-to-dev")
    assertEquals("""{"ui":{"theme":"Light"}}""", data.resolve("Toolbox-Dev/.settings.json").readText())
  }

  @Test
  fun `installer presets are stored before the program runs`() {
    // --self-check runs and exits, so the preset options are checked only through what they leave
    // on disk.
    run("--self-check", "--statistics-allowed", "--onboarding-finished", "--auto-update=false", "--eua-version-accepted", "1.0")
    val settings = data.resolve("Toolbox/.settings.json").compact()
    // Passing settings as the message shows the whole compacted file when the check fails.
    assertTrue("\"statistics\":{\"allow\":true}" in settings, settings)
    assertTrue("\"install_automatically\":false" in settings, settings)
    assertTrue("\"technicalOnboardingFinished\":true" in data.resolve("Toolbox/.storage.json").compact())
    // Java Preferences keep their files under user.home/.java/.userPrefs; the walk looks at every
    // prefs.xml because the node's folder is not fixed here, and use closes the stream.
    val prefs = Files.walk(home.resolve(".java/.userPrefs")).use { files -> files.filter { it.fileName.toString() == "prefs.xml" }.toList() }
    assertTrue(prefs.any { "key=\"eua_accepted_version\" value=\"1.0\"" in it.readText() })
  }
}
