/*
 * Checks that EnterpriseIntelliJToolRestarter starts an IDE again even when the update action run
 * in between throws. A loopback HttpServer plays the IDE's restart-notification endpoint and
 * accepts with pid 4242. The address provider points the notifier there, and the process runner
 * returns at once for any pid. The launcher records launches instead of starting processes. The
 * action's error must still propagate, and exactly one launch with the tool's parameters must be
 * recorded.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import okio.Path.Companion.toPath

/** An IDE the user let close for an organization update comes back, even when the update fails. */
class EnterpriseIntelliJToolRestarterTest {
  /**
   * The same instance is passed as both the tool to update and the one to relaunch.
   */
  private val tool = ToolInstance(
    Channel(updateFilter = UpdateFilter(), installationDirectory = "/apps/fake-ide".toPath()),
    InstalledTool(
      toolId = ToolId("fake-ide"), toolName = "Fake IDE", icon = null, versionName = "2025.1", majorVersion = null,
      buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/fake-ide.sh".toPath(),
      supportsRemoteDevelopment = false, javaPath = null, propertiesDetected = true,
    ),
  )

  @Test
  fun `the closed IDE is started again when the update fails`(): Unit = runBlocking {
    // The IDE accepts the restart notification and closes itself.
    val ide = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/api/toolbox/tbe-restart-notification") { exchange ->
        val body = """{"status": "accepted", "pid": 4242}""".toByteArray()
        // The declared length must equal the bytes written, so it is taken from body.size.
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    // The notifier is sent to the local server's address; the token and epoch-zero instant are
    // passed as they stand.
    val address = IntelliJLocalAddressInfo("http://127.0.0.1:${ide.address.port}", "token", Instant.fromEpochMilliseconds(0))
    val addresses = object : IntelliJLocalAddressInfoProvider by unused() {
      override suspend fun fromDefaultVmoptions(toolInstance: ToolInstance) = address
    }
    val processes = object : ProcessRunner by unused() {
      // Returns at once, as if the reported process had already exited.
      override suspend fun awaitForProcessTermination(pid: Long) = Unit
    }
    val launched = mutableListOf<ToolParameters>()
    val launcher = object : ProcessLauncher() {
      override val processes: ProcessRunner get() = processes
      // Records the parameters and returns null instead of a process handle, so nothing is
      // started.
      override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
        launched += toolParameters
        return null
      }
    }
    val notifier = EnterpriseIntelliJToolRestartNotifier(addresses, EnterpriseRestartNotificationPayloadComposer(Gettext.fallback))
    try {
      // The action's IllegalStateException reaches the caller, even though the relaunch still
      // happens.
      assertFailsWith<IllegalStateException> {
        EnterpriseIntelliJToolRestarter(notifier, processes, launcher)
          .runWithToolRelaunchingIfNeeded(tool, EnterpriseToolUpdates(), tool) { error("plugin download failed") }
      }
      // The relaunch happens once, with parameters built from the same tool instance.
      assertEquals(listOf(ToolParameters.of(tool)), launched)
    } finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      ide.stop(0)
    }
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
