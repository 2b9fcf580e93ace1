/*
 * Runs the program as a separate JVM and follows it only through the files it writes. Its home,
 * XDG folders and runtime folder all point into a temporary tree. The constructor lays out every
 * input before the test starts: a project with an .idea folder, a config folder whose
 * recentProjects.xml lists that project, a catalogue feed tying a product to that config folder,
 * and an executable launcher script in the daemon data folder. The test then waits on the
 * program's log and the daemon's log, in that order. tearDown stops the program and then asks the
 * daemon's socket for its pid so it can stop the daemon too.
 */
package com.jetbrains.toolbox.workspace.workers

import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * The program, started headless, launches the daemon (the stand-in, installed as the data folder's
 * `current/jetbrainsd`), connects to it, sends it the IntelliJ project it detects, and takes the workspace the
 * daemon gives back into its store: each `DaemonWorkspaceEntity` subscribes to that workspace's open methods.
 */
class DaemonWorkspaceSyncTest {
  /**
   * Every path below lies under this temporary folder, which the program also receives as
   * user.home and HOME.
   */
  private val home = Files.createTempDirectory("tbx-daemon")
  /**
   * Given to the program as XDG_RUNTIME_DIR; tearDown expects the daemon's socket jetbrainsd.sock
   * directly inside it.
   */
  private val runtime = home.resolve("run").createDirectories()
  /**
   * Lies under data/, the folder given as XDG_DATA_HOME. The launcher goes into its current/
   * subfolder, and the daemon's log is read from its logs/ subfolder.
   */
  private val daemonData = home.resolve("data/JetBrains/jetbrainsd")
  /**
   * Its absolute path is what the recentProjects.xml entry names and what the test later searches
   * for in the daemon's log.
   */
  private val project = home.resolve("projects/alpha").createDirectories()
  /**
   * Set only once the test starts the program, so it stays null if the test fails earlier;
   * tearDown's safe call allows for that.
   */
  private var program: Process? = null

  init {
    // An .idea folder holding a workspace.xml gives the folder the shape of an IntelliJ project.
    project.resolve(".idea").createDirectories().resolve("workspace.xml").writeText("<project/>")
    // An IntelliJ-based product of the catalogue whose default config folder lists the project.
    val config = home.resolve("config/JetBrains/FakeIDE")
    config.resolve("options").createDirectories().resolve("recentProjects.xml").writeText(
      """<application><component name="RecentProjectsManager"><option name="additionalInfo"><map>
           <entry key="$project"><value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="1765900000000"/></RecentProjectMetaInfo></value></entry>
         </map></option></component></application>""",
    )
    // Written under hot/, which the test puts on the program's class path ahead of the rest. The
    // feed's one entry links product code XX to the config folder above through
    // default_config_directories.
    home.resolve("hot").createDirectories().resolve("bundled-linux.feed").writeText(
      """{"entries": [{"id": "fake-ide", "name": "Fake IDE", "version": "2025.1", "build": "251.1",
           "package": {"os": "linux", "type": "tar.gz", "url": "http://localhost:1/fake-ide.tar.gz", "size": 1,
                       "checksums": [{"alg": "sha-256", "value": "00"}], "strip_directories": 1, "command": "bin/fake-ide.sh"},
           "intellij_platform": {"product_code": "XX", "default_config_directories": {"idea.config.path": "$config"}}}]}""",
    )
    // The executable of the JVM running this test, so the launcher script runs on the same Java.
    val java = ProcessHandle.current().info().command().get()
    // Under Surefire the test class path is in surefire.test.class.path; otherwise java.class.path
    // is used.
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val launcher = daemonData.resolve("current").createDirectories().resolve("jetbrainsd")
    // The script execs that Java on the same class path and passes all of its own arguments
    // through with "$@".
    launcher.writeText("#!/bin/sh\nexec '$java' -cp '$classPath' com.jetbrains.app.daemon.standin.JetbrainsdKt \"\$@\"\n")
    // Without the executable bit the script could not be started as a program.
    launcher.toFile().setExecutable(true)
  }

  /**
   * Polls the file every 200 ms until it exists and condition accepts its whole text, for up to 90
   * seconds. On timeout the assertion fails with the message what plus the last 3000 characters of
   * the program's main.log.
   */
  private fun waitFor(what: String, log: Path, condition: (String) -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90)
    while (!(log.exists() && condition(log.readText()))) {
      assertTrue(System.nanoTime() < end, "$what\n" + Files.readString(home.resolve("main.log")).takeLast(3000))
      Thread.sleep(200)
    }
  }

  @AfterTest
  fun tearDown() {
    // Stops the program first and waits up to 30 seconds for it to exit.
    program?.run { destroy(); waitFor(30, TimeUnit.SECONDS) }
    // The daemon outlives the program; its /status names its process.
    runCatching {
      // Sends a raw HTTP request over the Unix domain socket in the runtime folder.
      SocketChannel.open(UnixDomainSocketAddress.of(runtime.resolve("jetbrainsd.sock"))).use { channel ->
        channel.write(ByteBuffer.wrap("GET /status HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".toByteArray()))
        val buffer = ByteBuffer.allocate(4096)
        // Reads until end of stream; Connection: close asks the daemon to end the connection after
        // its answer.
        while (channel.read(buffer) >= 0) Unit
        // Takes the digits after "pid": in the answer, so {"pid":4242} gives 4242. If there is no
        // match, !! throws, and runCatching catches it.
        val pid = Regex("\"pid\":(\\d+)").find(String(buffer.array(), 0, buffer.position()))!!.groupValues[1].toLong()
        ProcessHandle.of(pid).ifPresent { it.destroy() }
      }
    }
  }

  @Test
  fun `the program connects to the daemon and takes back the detected project as a daemon workspace`() {
    val java = ProcessHandle.current().info().command().get()
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    // Empty pluginApi and all folders under lib, passed to the program as toolbox.jars.path.
    val lib = home.resolve("lib").also { it.resolve("pluginApi").createDirectories(); it.resolve("all").createDirectories() }
    // The value after --daemon-for-ide is this test JVM's own pid.
    program = ProcessBuilder(
      // The catalogue (bundled-linux.feed) ahead of the program's own, empty one.
      java, "-cp", "${home.resolve("hot")}${File.pathSeparator}$classPath", "-Dtoolbox.jars.path=$lib", "-Duser.home=$home",
      "-Djava.io.tmpdir=${home.resolve("tmp").createDirectories()}",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", "--daemon-for-ide", ProcessHandle.current().pid().toString(),
    ).apply {
      environment()["HOME"] = home.toString()
      // Each XDG variable moves a program folder into home. This is why the config folder sits at
      // config/JetBrains and the daemon data at data/JetBrains/jetbrainsd.
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      environment()["XDG_RUNTIME_DIR"] = runtime.toString()
      environment()["APPIMAGE"] = home.resolve("data/JetBrains/Toolbox/bin/jetbrains-toolbox").toString()
      // Output and errors both go to main.log, which waitFor prints on a timeout.
      redirectErrorStream(true)
      redirectOutput(home.resolve("main.log").toFile())
    }.start()

    // First step: the program's own log must show its daemon client going from Disconnected to
    // Connected.
    waitFor("the daemon client did not connect", home.resolve("data/JetBrains/Toolbox/logs/toolbox.latest.log")) {
      "Daemon state Disconnected -> Connected" in it
    }
    // The daemon's id for the project, then the program's subscription for that workspace's open methods.
    val daemonLog = daemonData.resolve("logs/jetbrainsd.log")
    // Filled in by the next wait's condition, which stores the captured group as a side effect.
    var id = ""
    // Looks for 36 hex digits and dashes, a space, then the project path followed by ] or ,.
    // Regex.escape keeps the path's characters literal, and group 1 is the id.
    waitFor("the project was not sent to the daemon", daemonLog) { log ->
      Regex("([0-9a-f-]{36}) ${Regex.escape(project.toString())}[],]").find(log)?.groupValues?.get(1)?.also { id = it } != null
    }
    // Searched only after the id is known, for the daemon's request line for that workspace's
    // open-methods/ws path.
    waitFor("no DaemonWorkspaceEntity for the workspace $id", daemonLog) { "GET /workspaces/$id/open-methods/ws" in it }
  }
}
