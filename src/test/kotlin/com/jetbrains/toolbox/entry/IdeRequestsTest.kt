/*
 * Runs the program headless in a child JVM inside a temporary home, with a fake IDE installed in
 * that home. The fake IDE has three parts: a shell script that appends its arguments to a file
 * named launched, a product-info.json, and a channel file in the data folder that names the script
 * as its launch command. startMain waits for the program's ipc file and station socket. Tests then
 * either start a second process with a link, or act as the IDE through asIde, which greets the
 * program on the discovery websocket and then sends station requests. Every started process is
 * recorded so that tearDown destroys it.
 */
package com.jetbrains.toolbox.entry

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.netty.server.StationServicesServer
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import com.intellij.station.comms.common.utils.StationConstants
import com.jetbrains.toolbox.enterprise.comms.EnterpriseTokenUpdateMetaInfo
import io.netty.channel.nio.NioEventLoopGroup
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * What an installed IDE asks of the running program: a tool link handed over by a second start reaches the
 * IDE's launcher, and the IDE's station requests (after its hello) reach their handlers and get their answers.
 * The IDE is a script in a folder that the program's channel file names.
 */
class IdeRequestsTest {
  /**
   * Created per test instance, so each test gets its own IDE folder, runtime folder and logs.
   */
  private val home = Files.createTempDirectory("tbx-ide")
  private val ide = home.resolve("apps/fake-ide").createDirectories()
  /**
   * Passed as XDG_RUNTIME_DIR; the station socket jb.station.sock and the IDE's own ide.sock both
   * live here.
   */
  private val runtime = home.resolve("run").createDirectories()
  /**
   * Filled by start() and emptied only by destroying each process in tearDown.
   */
  private val processes = mutableListOf<Process>()

  init {
    // The script path matches the channel's launchCommandDefault, bin/fake-ide.sh, relative to the
    // installation directory.
    val script = ide.resolve("bin").createDirectories().resolve("fake-ide.sh")
    // The script appends all its arguments as one line to ide/launched, found through dirname $0
    // as bin/../launched; the link test expects that line to be exactly the link.
    script.writeText("#!/bin/sh\necho \"\$*\" >> \"\$(dirname \"\$0\")/../launched\"\n")
    // Without the executable bit the program could not run the script.
    script.toFile().setExecutable(true)
    // productCode XX and buildNumber 251.1 are the same values the IdeHello in asIde sends.
    ide.resolve("product-info.json").writeText("""{"name": "Fake IDE", "version": "2025.1", "buildNumber": "251.1", "productCode": "XX"}""")
    // The channel file ties toolId fake-ide to installationDirectory ide; the link host
    // fake-ide.tool and this toolId share the same name.
    home.resolve("data/JetBrains/Toolbox/channels").createDirectories().resolve("fake-ide.json").writeText(
      """{"channel": {"updateFilter": {}, "installationDirectory": "$ide"},
         "tool": {"toolId": "fake-ide", "toolName": "Fake IDE", "versionName": "2025.1", "buildNumber": "251.1",
                  "launchCommandDefault": "bin/fake-ide.sh", "supportsRemoteDevelopment": false, "propertiesDetected": true}}""",
    )
  }

  /**
   * log names the file under home that gets the child's merged stdout and stderr.
   */
  private fun start(log: String, vararg args: String): Process {
    val java = ProcessHandle.current().info().command().get()
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    // createDirectories does nothing if the folders exist, so calling start more than once is
    // harmless.
    val lib = home.resolve("lib").also { it.resolve("pluginApi").createDirectories(); it.resolve("all").createDirectories() }
    // Recorded right after it starts, so tearDown reaches it even if an assertion fails later.
    return ProcessBuilder(
      java, "-cp", classPath, "-Dtoolbox.jars.path=$lib", "-Duser.home=$home", "-Djava.io.tmpdir=${home.resolve("tmp").createDirectories()}",
      "com.jetbrains.toolbox.entry.ToolboxLauncher", *args,
    ).apply {
      environment()["HOME"] = home.toString()
      environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
      environment()["XDG_CACHE_HOME"] = home.resolve("cache").toString()
      environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
      // Points the program's sockets at runtime instead of the real user's runtime folder.
      environment()["XDG_RUNTIME_DIR"] = runtime.toString()
      environment()["APPIMAGE"] = home.resolve("data/JetBrains/Toolbox/bin/jetbrains-toolbox").toString()
      redirectErrorStream(true)
      redirectOutput(home.resolve(log).toFile())
    }.start().also { processes += it }
  }

  /**
   * The daemon is given this JVM's pid, and start-up counts as done only when both the cache ipc
   * file and runtime/jb.station.sock exist.
   */
  private fun startMain() {
    // Headless, the program runs while the process it serves (this test) does.
    start("main.log", "--daemon-for-ide", ProcessHandle.current().pid().toString())
    waitFor("the program did not open its sockets") {
      home.resolve("cache/JetBrains/Toolbox/ipc").exists() && runtime.resolve("jb.station.sock").exists()
    }
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    // A 60-second deadline on nanoTime, which keeps moving forward even if the wall clock is
    // changed.
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (!condition()) {
      // Each timed-out wait reports the tail of main.log, since the daemon's output explains most
      // failures.
      assertTrue(System.nanoTime() < end, "$what\n" + Files.readString(home.resolve("main.log")).takeLast(3000))
      Thread.sleep(200)
    }
  }

  /** An IDE installed in [ide]: it says hello on the discovery socket, then calls [block] with its station client. */
  private fun <T> asIde(block: suspend StationServicesClientBase.() -> T): T = runBlocking {
    // One event-loop thread is enough for one client; the group is shut down in finally even if
    // the block throws or times out.
    val group = NioEventLoopGroup(1)
    val client = object : StationServicesClientBase(UnixDomainSocketAddress.of(runtime.resolve("jb.station.sock")), group) {
      // Sends the same IDE id as the hello, so the program can match station requests to the IDE
      // that introduced itself.
      override val extraHeaders = mapOf(StationConstants.ideIdHeader to "fake-ide-1")
    }
    try {
      withTimeout(60.seconds) {
        // Opens the discovery websocket before any station request.
        val discovery = client.websocket(DiscoveryMetaInfo)
        // The hello gives this JVM's pid, the product code and build from product-info.json, the
        // path of runtime/ide.sock (where the program sends its notifications), and the ide
        // folder; the cast selects the DiscoveryMessage type for send.
        discovery.send(IdeHello("fake-ide-1", ProcessHandle.current().pid(), "XX", "251.1", runtime.resolve("ide.sock").toString(), ide.toString()) as DiscoveryMessage)
        // Discovery is closed only after block returns, so the IDE stays announced while its
        // requests run.
        client.block().also { discovery.close() }
      }
    } finally {
      group.shutdownGracefully()
    }
  }

  @AfterTest
  fun tearDown() {
    // Each process gets up to 30 seconds to exit after destroy.
    processes.forEach { it.destroy(); it.waitFor(30, TimeUnit.SECONDS) }
  }

  @Test
  fun `a second start hands a tool link to the running program, which launches the tool with it`() {
    startMain()
    // A link for the fake-ide tool; it must reach the script unchanged.
    val link = "jetbrains://fake-ide.tool/navigate/reference?project=demo&path=src/Main.kt"

    val second = start("second.log", link)
    // The second start only hands the link over and then exits on its own, within a minute.
    assertTrue(second.waitFor(1, TimeUnit.MINUTES), "the second start did not end")
    assertEquals(0, second.exitValue(), Files.readString(home.resolve("second.log")).takeLast(3000))

    val launched = ide.resolve("launched")
    // Polls until the script has written something, because the launch happens after the second
    // start has exited.
    waitFor("the tool was not launched") { launched.exists() && launched.readText().isNotBlank() }
    // trim drops the newline echo adds.
    assertEquals(link, launched.readText().trim())
  }

  @Test
  fun `an IDE asks for its projects popup and gets it`() {
    startMain()
    // A failed popup (unknown channel, no window) comes back as an error status, which throws.
    assertEquals(Unit, asIde { request(ProjectPopupService, ProjectPopupRequest(100, 100)) })
  }

  @Test
  fun `an IDE pushes an IDE Services token and is told the program is in no organization`() {
    startMain()
    // The URL and both tokens are only sample values; the answer's status is the checked result.
    val answer = asIde { request(EnterpriseTokenUpdateMetaInfo, EnterpriseTokenUpdateMetaInfo.Request("https://ides.example.test", "access", "refresh")) }
    assertEquals(EnterpriseTokenUpdateMetaInfo.Response.Status.NOT_IN_ORGANIZATION, answer.status)
  }

  @Test
  fun `an IDE asks to open a file with a product, and the outcome comes back as a notification`() {
    startMain()
    // The IDE's own station endpoint, where the program sends its notifications.
    val notifications = Channel<IdeNotificationRequest>(Channel.UNLIMITED)
    val scope = CoroutineScope(SupervisorJob())
    // The IDE's own server, bound to the same ide.sock that the hello announced.
    val ideServer = StationServicesServer(object : ServicesServerHostApplication {
      val handler = object : StationRestRequestHandler<IdeNotificationRequest, Unit> {
        override val metaInfo = IdeNotificationsMetaInfo
        override suspend fun handle(request: IdeNotificationRequest, context: HttpContext) = notifications.send(request)
      }
      override val knownEndpoints = listOf(IdeNotificationsMetaInfo.endpoint)
      // Serves only the notifications endpoint; any other endpoint gets null.
      override fun getServiceForEndpoint(endpoint: String) = handler.takeIf { endpoint == IdeNotificationsMetaInfo.endpoint }
      override fun getBindAddress() = UnixDomainSocketAddress.of(runtime.resolve("ide.sock"))
      override fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = null
    }, scope)
    try {
      val notification = asIde {
        // Started inside asIde, after the hello and before the install request, so the
        // notification has somewhere to go.
        ideServer.start()
        // Accepted at once: the lookup, install and launch run after the answer.
        assertTrue(request(ToolInstallMetaInfo, ToolInstallRequest("XX", "/tmp/Main.kt")).accepted)
        // Waits for the first notification; asIde's 60-second timeout bounds the wait.
        notifications.receive()
      }
      // No product of the (empty) catalogue has this code.
      assertEquals("IDE not found", notification.header)
    } finally {
      // The server is closed and the scope cancelled even when an assertion above fails.
      ideServer.close()
      scope.cancel()
    }
  }
}
