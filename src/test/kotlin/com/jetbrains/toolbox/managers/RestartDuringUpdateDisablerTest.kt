/*
 * Checks RestartDuringUpdateDisabler against a hand-built ToolManager holding two channels, one
 * UpdatePending and one Abandoned. Its AppRestartInhibitor already reports a requested restart.
 * The disabler is constructed on a Default-dispatcher scope, and the test waits up to five seconds
 * for the manager's cancel to be called, expecting the pending channel's id. Both states share the
 * fields' channel, installed tool 251.1 and target build 252.1. Members outside this path are
 * unused() proxies that throw.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toPath

class RestartDuringUpdateDisablerTest {
  /**
   * Shared by both states, so only the ids in the state map tell the two channels apart.
   */
  private val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = "/apps/fake-ide".toPath())
  /**
   * The installed build 251.1, older than the target build below.
   */
  private val tool = InstalledTool(
    toolId = ToolId("fake-ide"), toolName = "Fake IDE", icon = null, versionName = "2025.1", majorVersion = null,
    buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/fake-ide.sh".toPath(),
    supportsRemoteDevelopment = false, javaPath = null, propertiesDetected = true,
  )
  /**
   * Version 2025.2 with build 252.1, used as the target of the pending update.
   */
  private val build = ToolBuild(
    tool = AvailableTool(
      applicationType = ToolId("fake-ide"), name = "Fake IDE", supersedes = emptyList(), vendor = null,
      description = "", orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(),
      licenseAgreement = null, productOverview = null, intelliJProperties = null, uninstall = null,
    ),
    version = AvailableVersion("2025.2", defaultApplicationQuality, ApplicationMajorVersion("2025.2", 1), null, null, null),
    build = AvailableBuild(
      id = BuildNumber("252.1"), whatsNew = null, type = ApplicationPackageType.Zip, stripDirectories = 1,
      command = "bin/fake-ide.sh".toPath(), downloadUrl = "https://example.com/fake-ide.zip", downloadSize = 1, auth = null,
      checksums = emptyList(), arguments = emptyList(), requirements = emptyMap(), dotDesktopExtraEntries = emptyMap(),
    ),
  )

  @Test
  fun `a requested restart cancels a pending update while another channel is abandoned`(): Unit = runBlocking {
    val pending = ChannelId("pending-ide")
    // UpdatePending with no option changes, the path /apps/new, a successful uninstall result and
    // an Idle restart-support state; the Abandoned channel sits beside it in the same map.
    val states = mapOf<ChannelId, ChannelState>(
      pending to ChannelState.UpdatePending(channel, tool, ChangeOptions.noChanges, build, "/apps/new".toPath(),
        UninstallResult.Success, ChannelState.SupportRestart.State.Idle),
      ChannelId("abandoned-ide") to ChannelState.Abandoned(channel, tool),
    )
    // Completed by the first cancel call; later complete calls return false and change nothing, so
    // the awaited id is the first channel cancelled.
    val cancelled = CompletableDeferred<ChannelId>()
    val toolManager = object : ToolManager by unused() {
      override val model = MutableStateFlow(states)
      // Each channel gets its own state flow, seeded from the same map that model holds.
      override val channelState = states.mapValues { MutableStateFlow(it.value) }
      override fun cancel(channelId: ChannelId) { cancelled.complete(channelId) }
    }
    val inhibitor = object : AppRestartInhibitor by unused() {
      // True from the start, so the disabler sees a requested restart on its first read.
      override val restartRequested = MutableStateFlow(true)
      override suspend fun preventRestart(owner: Any) = Unit
      override suspend fun enableRestart(owner: Any) = Unit
    }
    // Default dispatcher, so the disabler's work runs off the runBlocking thread, which stays free
    // to await.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      // Nothing is called on the disabler after construction, so its work has to start from the
      // constructor.
      RestartDuringUpdateDisabler(toolManager, inhibitor, scope)
      // A timeout fails the test if cancel never comes, and the equality fails if the abandoned
      // channel is cancelled first.
      assertEquals(pending, withTimeout(5.seconds) { cancelled.await() })
    } finally {
      scope.cancel()
    }
  }
}

/**
 * Same throwing proxy helper as in the other test; private top-level functions are file-private in
 * Kotlin, so both can live in one package.
 */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
