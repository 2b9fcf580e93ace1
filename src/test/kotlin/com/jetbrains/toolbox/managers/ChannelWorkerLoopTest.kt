/*
 * Runs ToolManagerImpl's per-channel state machine with workers supplied by the test and checks
 * three cases: a late worker answer for a state the channel has left must not stall later
 * requests, an uninstall must remove both the channel file and the channel state, and a failed
 * channel write must keep the file written before. The toolManager helper wires only what these
 * paths reach; every other dependency is a proxy that throws on any call. Each test polls the
 * model or state map every 10 ms inside a 20-second limit and cancels its own scope in a finally
 * block.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class ChannelWorkerLoopTest {
  /**
   * A new temporary root per test instance, shared by the channel files, the recovery folder and
   * the install path.
   */
  private val root = Files.createTempDirectory("channel-worker-loop").toOkioPath()
  private val channelId = ChannelId("fake-ide")
  /**
   * The one installed tool every test starts from; version "2025.1" is what the encoding test
   * expects to read back.
   */
  private val installed = ToolInstance(
    Channel(updateFilter = UpdateFilter(), installationDirectory = root / "apps" / "fake-ide"),
    InstalledTool(
      toolId = ToolId("fake-ide"), toolName = "Fake IDE", icon = null, versionName = "2025.1", majorVersion = null,
      buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/fake-ide.sh".toPath(),
      supportsRemoteDevelopment = false, javaPath = null, propertiesDetected = true,
    ),
  )

  @Test
  fun `a worker answer for a state the channel has left does not stop the channel`(): Unit = runBlocking {
    // Completed once the first refresh is inside its blocking loop, so the test issues the second
    // refresh only while the first is still running.
    val firstRefreshStarted = CompletableDeferred<Unit>()
    // Counts refreshes of this tool: 1 is the start-up refresh, 2 and 3 are the two the test asks
    // for.
    val refreshes = AtomicInteger()
    // The first refresh of the tool runs on after it is cancelled (as a scan of the disk does) and
    // answers once the channel has moved on to the next request.
    val refreshWorker = object : ChannelStateWorker<ChannelState.Refreshing> {
      override val state = ChannelState.Refreshing::class
      override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {
        // Only the first refresh of this tool blocks; any later one answers at once.
        if (state.tool.toolId == installed.tool.toolId && refreshes.incrementAndGet() == 1) {
          // Taken before switching context, because inside withContext(NonCancellable) the
          // context's job would be NonCancellable, which is never cancelled.
          val job = currentCoroutineContext().job
          // NonCancellable keeps delay from throwing once the refresh is cancelled, so the worker
          // outlives its cancellation.
          withContext(NonCancellable) {
            firstRefreshStarted.complete(Unit)
            // Loops until the manager cancels this refresh, which happens when the second request
            // arrives.
            while (!job.isCancelled) delay(10)
          }
        }
        // Both the late first answer and every later one report Refreshed for the same tool.
        return ChannelEvent.Refreshed(state.toToolInstance(), state.changeOptions)
      }
    }
    // Cancelled in finally so the manager's loops stop when the test ends.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The manager reads this one channel at start and refreshes it without a call from the test;
    // that refresh is the one the test waits on.
    val toolManager = toolManager(root, scope, ChannelStateWorkers(listOf(refreshWorker)), object : ChannelFileHelper by unused() {
      override suspend fun readAll() = mapOf(channelId to installed)
      // Retaining and writing do nothing, so no channel file is touched on disk.
      override suspend fun retain(channelIds: Collection<ChannelId>) = Unit
      override suspend fun write(channelId: ChannelId, toolInstance: ToolInstance) = Unit
    })

    try {
      // Bounds every wait below, so a stuck channel fails the test instead of hanging it.
      withTimeout(20.seconds) {
        firstRefreshStarted.await()
        // A second refresh while the first runs: the first's answer comes when the channel is in the second.
        toolManager.refresh(channelId)
        // The channel must reach Idle after the second refresh has run, not just after the stale
        // first answer.
        while (toolManager.model.value[channelId] !is ChannelState.Idle || refreshes.get() < 2) delay(10)
        // A later request still moves the channel: refreshed again and back in Idle.
        toolManager.refresh(channelId)
        // A third refresh runs and the channel comes back to Idle, so the late answer left it able
        // to move.
        while (toolManager.model.value[channelId] !is ChannelState.Idle || refreshes.get() < 3) delay(10)
      }
    } finally {
      scope.cancel()
    }
  }

  @Test
  fun `an uninstalled tool leaves no channel file and no channel state`(): Unit = runBlocking {
    // Real channel files under the root, with no extra serializers registered.
    val channelFiles = ChannelFileHelperImpl(root / "channels", SerializersModule {}, FileSystem.SYSTEM)
    // Written before the manager starts, so it reads this channel and begins with a refresh.
    channelFiles.write(channelId, installed)
    val refreshWorker = object : ChannelStateWorker<ChannelState.Refreshing> {
      override val state = ChannelState.Refreshing::class
      override suspend fun handle(state: ChannelState.Refreshing) = ChannelEvent.Refreshed(state.toToolInstance(), state.changeOptions)
    }
    val uninstallWorker = object : ChannelStateWorker<ChannelState.Uninstalling> {
      override val state = ChannelState.Uninstalling::class
      // Uninstalling succeeds at once with no work done.
      override suspend fun handle(state: ChannelState.Uninstalling) = ChannelEvent.Uninstalled
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val toolManager = toolManager(root, scope, ChannelStateWorkers(listOf(refreshWorker, uninstallWorker)), channelFiles)
    try {
      withTimeout(20.seconds) {
        // Waits for the start-up refresh to finish, so the uninstall starts from Idle.
        while (toolManager.model.value[channelId] !is ChannelState.Idle) delay(10)
        toolManager.uninstall(channelId)
        // The channel has left the state map, not merely reached a final state.
        while (channelId in toolManager.channelState) delay(10)
      }
      // No channel file is left for the uninstalled tool.
      assertTrue(channelFiles.readAll().isEmpty())
    } finally {
      scope.cancel()
    }
  }

  @Test
  fun `a channel that fails to encode keeps the channel file written before`(): Unit = runBlocking {
    val channelFiles = ChannelFileHelperImpl(root / "channels", SerializersModule {}, FileSystem.SYSTEM)
    // A complete first write the second must not destroy.
    channelFiles.write(channelId, installed)
    // An extension with no registered serializer fails the second write part-way.
    channelFiles.write(channelId, installed.copy(channel = installed.channel.copy(extensions = listOf(object : ChannelExtension {}))))
    // The second write must return without throwing, and the file read back still holds the first
    // instance.
    assertEquals("2025.1", channelFiles.readAll()[channelId]?.tool?.versionName)
  }
}

/**
 * Builds a ToolManagerImpl on the test's root, scope, workers and channel files; the few members
 * these tests reach get fixed answers, and everything else throws when called.
 */
private fun toolManager(root: Path, scope: CoroutineScope, workers: ChannelStateWorkers, channelFiles: ChannelFileHelper) = ToolManagerImpl(
  settingsManager = object : SettingsManager by unused() { override val settings = MutableStateFlow(SelfSettings()) },
  toolUninstaller = unused(),
  localToolPathManager = object : LocalToolPathManager by unused() { override fun removePathToScan(path: Path) = Unit },
  localToolProvider = unused(),
  availableToolsFacade = unused(),
  fileSystem = FileSystem.SYSTEM,
  channelFileHelper = channelFiles,
  preinstalledChannelFileHelper = object : PreinstalledChannelFileHelper {
    // No preinstalled channels, so only the channel file helper's channels are loaded.
    override fun getAll() = emptyMap<ChannelId, PreinstalledChannel>()
  },
  toolInstanceHelper = unused(),
  channelStateWorkers = workers,
  osIntegrationManager = object : OSIntegrationManager by unused() { override val installationPath = root / "toolbox" },
  applicationsRefresher = unused(),
  coroutineScope = scope,
  environmentDescriptorProvider = object : EnvironmentDescriptorProvider {
    // A default descriptor, so no environment changes reach the manager.
    override val descriptor = MutableStateFlow(EnvironmentDescriptor())
  },
  recoveryManager = RecoveryManagerImpl(root / "recovery", FileSystem.SYSTEM),
  selfAutoUpdateAllowed = false,
  autoUpdate = false,
)

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
