package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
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
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

class AppLifecycleTrackerImpl(
  private val scope: CoroutineScope,
  val exitTrigger: ExitTrigger,
  val settingsManager: SettingsManager,
) : AppLifecycleTracker {
  /**
   * Read once at construction; only the exact value "1" counts.
   */
  override val isDaemonModeInstall: StateFlow<Boolean> =
    SingleStateFlow(System.getenv("TOOLBOX_SIMULATED_DAEMON_INSTALL") == "1")

  /**
   * Started lazily so an empty item set at startup does not trigger shutdown. It starts on the
   * first item or on markStartupComplete(true).
   */
  private val trackerJob = scope.launch(start = CoroutineStart.LAZY) {
    // shuts the app down once no lifecycle items are left for the grace period
    query {
      AppLifecycleItemEntity.all().isEmpty()
    }.filterMaybe { it }.collect {
      // Grace period of ShutdownTimeout (5 s) after the item set becomes empty, before exiting.
      delay(ShutdownTimeout)
      shutdown()
    }
  }

  private val watchItemsJob = scope.launch {
    watchLifecycleItems()
  }

  /**
   * When we are in daemon mode, there needs to be no UI.
   * Only when we are in the UI mode, we can show the UI.
   * This is true while a lifecycle item named "UI" exists.
   **/
  override val allowGeneralUi: StateFlow<Boolean> = query {
    AppLifecycleItemEntity.findByName("UI").isNotEmpty()
  }.asValuesFlow().stateIn(scope, SharingStarted.Lazily, false)

  private fun shutdown() {
    // Exit runs in its own coroutine on scope, separate from trackerJob.
    scope.launch {
      Logger.info { "Application shutdown as nothing keeps us alive" }
      exitTrigger.exit("AppLifecycleTrackerImpl - no items left")
    }
  }

  /**
   * Each item gets a coroutine that stays suspended until that item goes away, so the finally
   * block logs its departure.
   */
  private suspend fun watchLifecycleItems(): Nothing {
    each(AppLifecycleItemEntity).launchOnEach { item ->
      val name = item.name
      Logger.debug { "App lifecycle entity $name started" }
      try {
        // This ensures that once we get some activity (persistent or transient),
        // we'll monitor and get a notice once they're all gone.
        trackerJob.start()
        awaitCancellation()
      }
      finally {
        Logger.debug { "App lifecycle entity $name left" }
      }
    }
    // launchOnEach is not expected to return, which lets this function be typed Nothing.
    error("unreachable")
  }

  override fun markStartupComplete(tracked: Boolean) {
    if (tracked) {
      asOf(scope.coroutineContext.dbSource.latest) {
        // we do not check validity of the items, just that there is something.
        if (AppLifecycleItemEntity.all().isEmpty()) {
          Logger.error("No app lifecycle items specified on tracking start, this might be a bug")
        }
      }
      // now we need to start the job that verifies when we're done
      trackerJob.start()
    }
    else {
      // we need to cancel both
      // - the tracker one
      trackerJob.cancel()
      // - the watch-items one
      watchItemsJob.cancel()
    }
  }

  override suspend fun <T> withActivity(
    name: String,
    selfRestartBlocked: Boolean,
    block: suspend CoroutineScope.() -> T,
  ): T {
    val entity = change {
      AppLifecycleItemEntity.createWithName(name, selfRestartBlocked)
    }
    return entity.useEntity {
      block()
    }
  }

  override suspend fun uiLaunch(): Boolean {
    return change {
      if (isDaemonModeInstall.value) {
        Logger.error("Attempting to enter UI mode in a daemon install, this is not allowed!")
        // In a daemon install no UI item is created and the caller gets false.
        return@change false
      } else {
        // Repeated launches do not add more "UI" items.
        AppLifecycleItemEntity.createIfDoesNotExist("UI")
        return@change true
      }
    }
  }

  private suspend fun removeUiEntities() {
    change {
      // Removes every "UI" item, so allowGeneralUi becomes false.
      for (ui in AppLifecycleItemEntity.findByName("UI")) {
        delete(ui)
      }
    }
  }

  override fun uiExitRequest(source: String) {
    scope.launch {
      Logger.info("UI exit requested: $source")
      // if transition to daemon is allowed, ignore the exit request and just leave UI mode
      if (this@AppLifecycleTrackerImpl.allowUiToDaemonTransition && settingsManager.settings.value.internal.enabled) {
        Logger.info("Not exiting on user request as UI to daemon transition is enabled")
        removeUiEntities()
      } else {
        exitTrigger.exit(source)
      }
    }
  }

  override fun registerProcessHandle(process: ProcessHandle) {
    scope.launch {
      change {
        // For example, pid 4242 gives "Process 4242".
        val itemName = "Process ${process.pid()}"
        AppLifecycleItemEntity.createIfDoesNotExist(itemName)
      }?.let {
        it.useEntity {
          process.onExit().await()
        }
      }
    }
  }

  override suspend fun ideDiscoveryConnection(pid: Long) : Nothing {
    ProcessHandle.of(pid).getOrNull()?.let {
      registerProcessHandle(it)
    }
    change {
      AppLifecycleItemEntity.createWithName("Discovery connection for $pid")
    }.useEntity {
      awaitCancellation()
    }
  }

  /**
   * Temporarily suspends the UI.
   *
   * Useful if the UI goes crazy but, e.g., to execute an update, we need to make sure it is out of the way.
   */
  override fun temporarySuspendUiMode(time: Duration) {
    scope.launch {
      Logger.info("Temporary suspending UI mode for $time")
      // remove all residual items.
      removeUiEntities()
      delay(time)
      // bring back UI mode
      uiLaunch()
    }
  }

  /**
   * Sorted so callers see a stable order.
   */
  override val currentLifetimeItems: List<String> get() = AppLifecycleItemEntity.all().map { it.name }.sorted()

  override val allowUiToDaemonTransition: Boolean
    get() = AppLifecycleSettingsEntity.allowUiToDaemonTransition

  context(_: ChangeScope)
  override fun setAllowUiToDaemonTransition(value: Boolean) {
    AppLifecycleSettingsEntity.setAllowUiToDaemonTransition(value)
  }

  companion object {
    /**
     * Grace period before shutting down the app when we hit zero lifetime items.
     **/
    internal val ShutdownTimeout = 5.seconds
  }

}
