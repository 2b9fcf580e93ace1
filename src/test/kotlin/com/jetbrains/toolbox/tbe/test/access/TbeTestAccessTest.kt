/*
 * Starts the program as a child JVM with a private home and private data folders, and talks to its
 * embedded web server over HTTP. withProgram runs one block while the child is alive and destroys
 * the child afterwards, even when the block throws. command posts one JSON command and retries
 * until the server answers. The single test runs the program twice, with and without the test
 * access variable.
 */
package com.jetbrains.toolbox.tbe.test.access

import java.io.IOException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The TBE test access as a test harness drives it: the program started with the switch set, its
 * commands sent to the built-in web server (on the port the harness names).
 */
class TbeTestAccessTest {
  private val home = Files.createTempDirectory("tbx-tbe-test-access")
  /**
   * An empty lib folder with pluginApi and all subfolders is passed as toolbox.jars.path.
   */
  private val lib = home.resolve("lib").also {
    Files.createDirectories(it.resolve("pluginApi"))
    Files.createDirectories(it.resolve("all"))
  }
  /**
   * Binds port 0 to get a free port number, then closes the socket at once so the child can bind
   * that port.
   */
  private val port = ServerSocket(0).use { it.localPort }

  private fun <T> withProgram(testAccess: Boolean, block: () -> T): T {
    val java = ProcessHandle.current().info().command().get()
    // Uses the Surefire class path when it is set, else this JVM's own, so the child loads the
    // same classes.
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    // Headless, the program runs while the process it serves (this test) does.
    val program = ProcessBuilder(
      java, "-cp", classPath, "-Dtoolbox.jars.path=$lib", "-Duser.home=$home",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", "--daemon-for-ide", ProcessHandle.current().pid().toString(),
    ).apply {
      // HOME, the XDG folders and APPIMAGE all point inside the temporary home, so the child works
      // only there.
      environment()["HOME"] = home.toString()
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      environment()["APPIMAGE"] = home.resolve("data/JetBrains/Toolbox/bin/jetbrains-toolbox").toString()
      environment()["TOOLBOX_EMBEDDED_WEB_SERVER_PORT"] = port.toString()
      // This variable is the only difference between the two runs.
      if (testAccess) environment()["TOOLBOX_TBE_TEST_ACCESS_ENABLE"] = "true"
      // Output and errors both go to program.log, whose tail is shown if the server never answers.
      redirectErrorStream(true)
      redirectOutput(home.resolve("program.log").toFile())
    }.start()
    try {
      return block()
    }
    finally {
      program.destroy()
      // Waits up to 30 seconds for the child to exit after the destroy request.
      program.waitFor(30, TimeUnit.SECONDS)
    }
  }

  /** Sends a command once the web server is up. */
  private fun command(name: String): HttpResponse<String> {
    // Each command is a JSON object whose type is the class name of a TbeAccessCommand subtype.
    val request = HttpRequest.newBuilder(URI("http://localhost:$port/tbe-test-access"))
      .header("Origin", "https://toolbox.app")
      .POST(HttpRequest.BodyPublishers.ofString("""{"type":"com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand.$name"}"""))
      .build()
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90)
    while (true) {
      try {
        // A new client is made for each attempt. Connection errors mean the server is not up yet
        // and are retried every 300 ms for up to 90 seconds.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
      }
      catch (e: IOException) {
        assertTrue(System.nanoTime() < end, "the web server did not start\n" + Files.readString(home.resolve("program.log")).takeLast(3000))
        Thread.sleep(300)
      }
    }
  }

  @Test
  fun `with the switch set the program answers TBE test commands over its web server, without it they are not found`() {
    val result = "com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult"
    withProgram(testAccess = true) {
      val healthcheck = command("Healthcheck")
      assertEquals(200, healthcheck.statusCode())
      assertEquals("""{"type":"$result.Ok"}""", healthcheck.body())
      // The available tools as the tool manager's provider has them (no feed is served here).
      val ides = command("ListIdes").body()
      assertTrue(ides.startsWith("""{"type":"$result.AvailableIdes","ides":["""), ides)
    }
    withProgram(testAccess = false) {
      assertEquals(404, command("Healthcheck").statusCode())
    }
  }
}
