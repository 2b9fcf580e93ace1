/*
 * Keeps the application running while lifecycle items exist in the entity database, and asks it to
 * exit once none are left. Items are AppLifecycleItemEntity records created by withActivity,
 * uiLaunch, registerProcessHandle and ideDiscoveryConnection, each scoped with useEntity or
 * deleted as "UI" items. watchItemsJob starts trackerJob when an item appears, and
 * markStartupComplete(true) starts it too. trackerJob then waits for an empty item set, sets
 * exitOnClose and calls exitTrigger.exit. markStartupComplete(false) cancels both jobs, so this
 * tracker then never shuts the application down.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.integration.InstallationTypeTracker
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.dbSource
import fleet.kernel.useEntity
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filterMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class AppLifecycleTrackerImpl(
  private val scope: CoroutineScope,
  val exitTrigger: ExitTrigger,
  val settingsManager: SettingsManager,
  private val installationTypeTracker: InstallationTypeTracker
) : AppLifecycleTracker {

  companion object {
    internal val ShutdownTimeout = 5.seconds
  }

  /**
   * The installation type is detected once, at construction, and this class never updates the flow
   * afterwards.
   */
  private val isDaemonModeInstall: StateFlow<Boolean> = SingleStateFlow(installationTypeTracker.detectInstallationType() == ApplicationStartType.DAEMON)
  override fun isDaemonModeInstall(): StateFlow<Boolean> {
    return isDaemonModeInstall
  }

  // Started lazily; shuts the application down once no lifecycle items are left
  private val trackerJob = scope.launch(start = CoroutineStart.LAZY) {
    // The filter lambda returns the boolean itself, so only the "no items" state reaches collect;
    // because the job is lazy, an empty set before start() triggers nothing.
    query { AppLifecycleItemEntity.all().isEmpty() }.filterMaybe { emptySet ->
      emptySet
    }.collect {
      // exitOnClose is stored as true before the exit request is launched.
      settingsManager.updateSettings {
        copy(applicationSettings = applicationSettings.copy(exitOnClose = true))
      }
      shutdown()
    }
  }

  /**
   * Unlike trackerJob, this job starts immediately when the tracker is constructed.
   */
  private val watchItemsJob = scope.launch {
    watchLifecycleItems()
  }

  /**
   * Is true while at least one item named "UI" exists; it reads false until the shared query first
   * emits.
   */
  override val allowGeneralUi: StateFlow<Boolean> = query { !AppLifecycleItemEntity.findByName("UI").isEmpty() }
    .asValuesFlow()
    .stateIn(scope, SharingStarted.Lazily, initialValue = false)

  private fun shutdown() {
    // Runs in its own coroutine on scope rather than inside trackerJob's collect.
    scope.launch {
      Logger.info { "Application shutdown as nothing keeps us alive" }
      exitTrigger.exit("AppLifecycleTrackerImpl - no items left")
    }
  }

  private suspend fun watchLifecycleItems(): Nothing {
    // One coroutine per item, held open by awaitCancellation; the finally block logs when that
    // item's coroutine ends. Job.start() does nothing on a job that is already started or
    // cancelled, so only the first item actually starts trackerJob.
    AppLifecycleItemEntity.each().launchOnEach { item ->
      val name = item.name
      Logger.debug { "App lifecycle entity $name started" }
      try {
        trackerJob.start()
        awaitCancellation()
      }
      finally {
        Logger.debug { "App lifecycle entity $name left" }
      }
    }
    error("unreachable")
  }

  override fun markStartupComplete(tracked: Boolean) {
    if (tracked) {
      // Reads the latest database snapshot only to log an empty set; tracking starts either way.
      asOf(scope.coroutineContext.dbSource.latest) {
        if (AppLifecycleItemEntity.all().isEmpty()) {
          Logger.error("No app lifecycle items specified on tracking start, this might be a bug")
        }
      }
      trackerJob.start()
    } else {
      // Once cancelled, the lazy trackerJob cannot be started again by later items.
      trackerJob.cancel()
      watchItemsJob.cancel()
    }
  }

  override suspend fun <T> withActivity(
    name: String,
    selfRestartBlocked: Boolean,
    block: suspend CoroutineScope.() -> T
  ): T? {
    // The item is committed in its own change transaction before block runs under useEntity.
    val entity = change {
      AppLifecycleItemEntity.new(name, selfRestartBlocked)
    }
    return useEntity(entity) {
      block()
    }
  }

  override val allowUiToDaemonTransition: Boolean
    get() = AppLifecycleSettingsEntity.allowUiToDaemonTransition

  context(_: ChangeScope)
  override fun setAllowUiToDaemonTransition(value: Boolean) {
    AppLifecycleSettingsEntity.setAllowUiToDaemonTransition(value)
  }

  override suspend fun uiLaunch(): Boolean {
    return change {
      // A daemon install refuses UI mode and returns false without creating an item; otherwise at
      // most one "UI" item is created here.
      if (isDaemonModeInstall.value) {
        Logger.error("Attempting to enter UI mode in a daemon install, this is not allowed!")
        return@change false
      } else {
        AppLifecycleItemEntity.createIfDoesNotExist("UI")
        return@change true
      }
    }
  }

  private suspend fun removeUiEntities() {
    change {
      // Deletes every "UI" item; if they were the last items, trackerJob sees an empty set and
      // shuts down.
      AppLifecycleItemEntity.findByName("UI").forEach {
        delete(it)
      }
    }
  }

  override fun uiExitRequest(source: String) {
    scope.launch {
      Logger.info { "UI exit requested from $source" }
      removeUiEntities()
    }
  }

  override fun registerProcessHandle(process: ProcessHandle) {
    scope.launch {
      val entity = change {
        AppLifecycleItemEntity.new("Process ${process.pid()}")
      }
      // Keeps the application alive while the process runs
      useEntity(entity) {
        process.onExit().await()
      }
    }
  }

  override suspend fun ideDiscoveryConnection(pid: Long): Nothing {
    // ProcessHandle.of returns an empty Optional for a pid with no live process, and then only the
    // discovery item is registered.
    ProcessHandle.of(pid).getOrNull()?.also { handle ->
      registerProcessHandle(handle)
    }
    val entity = change {
      AppLifecycleItemEntity.new("Discovery connection for $pid")
    }
    // Never returns; the item stays until the caller's coroutine is cancelled.
    useEntity(entity) {
      awaitCancellation()
    }
  }

  override fun temporarySuspendUiMode(duration: Duration) {
    scope.launch {
      // With a duration of 5 seconds, UI items are removed, and after 5 seconds uiLaunch recreates
      // "UI" (refused on daemon installs). If "UI" was the only item and tracking has started, the
      // set empties during the delay.
      removeUiEntities()
      delay(duration)
      uiLaunch()
    }
  }

  override val currentLifetimeItems: List<String>
    get() = AppLifecycleItemEntity.all().map { it.name }.sorted()
}
