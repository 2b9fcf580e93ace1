/*
 * Tracks whether a self update is available and installs it. The init block starts three
 * collectors: remote feed and settings changes recompute the decision through localFilter and emit
 * a new status when its model changes, while local item changes remove installed self items.
 * update() takes the stored decision's nextUpdate, and updateToItem waits for pending actions,
 * sets the lock flag and calls install, which installs into a "self" channel. onUpdateInstalled
 * then starts the installed build and exits this process. The shared state is myDecision plus
 * myIsLocked, and statusFromDecision merges the two into the status flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolBuild
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * Decides whether a self update is available and performs it
 */
class UpdateManagerImpl(
  val remote: RemoteApplicationsAccess,
  private val locals: LocalApplications,
  private val localsFeed: LocalApplicationsFeed,
  private val notifications: Notifications,
  private val progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val settingsManager: SettingsManager,
  private val capabilities: Capabilities,
  private val statisticsManager: StatisticsManagerImpl,
  private val localFilter: UpdateManagerLocalApplicationsFilter,
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManager,
  private val commandLine: CommandLine,
  private val storageManager : StorageManagerImpl,
  private val i18n: I18n,
  override val coroutineContext: CoroutineContext
) : RemoteFeedItemInstallHandler, UpdateManager{
  /**
   * True only while updateToItem runs install, and it is copied into every emitted status as
   * isLocked.
   */
  private val myIsLocked = AtomicBoolean(false)
  /**
   * Starts with no nextUpdate, so hasUpdate is false until the first checkUpdateStatus replaces
   * it.
   */
  private var myDecision : UpdateManagerDecision = UpdateManagerDecision(false, null, UpdateInfo())
  private val state = MutableStateFlow(UpdateInfo())

  override val status = state.asStateFlow()

  /**
   * Recomputes the update status when the remote feed or the settings change,
   * and removes installed self-feed items whenever the local items change.
   */
  init {
    // collectLatest cancels a check still running when a newer remote feed arrives.
    uiGlobalState.launch {
      remote.remoteFeed.collectLatest {
        checkUpdateStatus()
      }
    }

    // Uses collect, so each settings value gets its own full check, in order.
    settingsManager.launch {
      settingsManager.settings.collect {
        checkUpdateStatus()
      }
    }

    // A new local items list cancels the removal pass still running and starts a new one over the
    // fresh list.
    locals.launch {
      locals.localItems.collectLatest { localFeedItems ->
        val toRemove = localFeedItems.filter { it.feedItem.applicationType == WellKnownApplications.toolbox }
        Logger.info("Removing installed self-feed items: ${toRemove.size}")
        if (toRemove.isNotEmpty()) {
          val progress = progressManager.createProgress(trl("Removing…"), ActionProgress.ProgressType.NORMAL)
          progress.totalSteps(toRemove.size)
          for (item in toRemove) {
            val childProgress = progressManager.createProgress(trl(item.feedItem.build), ActionProgress.ProgressType.HIDDEN)
            // A failed removal is logged and skipped, so the other items are still handled; with
            // three items and one failure, the progress still advances three steps.
            try {
              locals.removeBuild(item, childProgress)
            } catch (e: Throwable) {
              Logger.info(e, "Failed to remove self item: $item")
            }
            childProgress.close()
            progress.advance(1)
          }
          progress.close()
        }
      }
    }
  }


  override suspend fun update(automaticUpdate: Boolean) {
    if (!hasUpdate()){
      return
    }
    // The decision is read again here, and the error message is shown only for manual updates.
    val pbuild = myDecision.nextUpdate
    if (pbuild == null) {
      Logger.debug("Failed to find RemoteFeedItem for update")
      if (!automaticUpdate) {
        notifications.showErrorMessage(i18n.tr("Update not found"))
      }
      return
    }
    updateToItem(pbuild, automaticUpdate)
  }

  /**
   * The model is copied, so only the returned status carries the current lock flag.
   */
  private fun statusFromDecision(): UpdateInfo = myDecision.model.copy(isLocked = myIsLocked.get())

  /**
   * Reads the last decision and does not recompute it.
   */
  override fun hasUpdate(): Boolean = myDecision.nextUpdate != null

  private suspend fun install(item: RemoteFeedItem, automaticUpdate: Boolean) {
    // This progress is closed in finally, whether the install succeeds, fails or is cancelled.
    val progress = progressManager.createProgress(trl("Installing…"), ActionProgress.ProgressType.INDETERMINATE)
    val updateChannel = "self"
    val channelDir = localsFeed.getChannelDir(WellKnownApplications.toolbox, updateChannel)
    val channel = LocalChannel(false, channelDir, WellKnownApplications.toolbox, updateChannel, true, null)
    logUpdateSelf("started", progress.id, item.build, isAutoUpdate = automaticUpdate)
    try {
      val result = locals.install(InstallItem(channel, item, null), channel, progress, ApplicationHandlers.empty)
      // The installed local item goes to onUpdateInstalled, which may end this process.
      onUpdateInstalled(result.first)
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install update. ${item.version}. ")
      // The progress state tells cancellation from failure: a cancel logs "cancelled" with no
      // message, and any other error logs "failed" and shows one.
      when {
        !progress.state.value.isCanceled -> {
          logUpdateSelf("finished", progress.id, item.build, "failed", automaticUpdate)
          notifications.showErrorMessage(i18n.tr("Unknown error"))
        }
        else -> logUpdateSelf("finished", progress.id, item.build, "cancelled", automaticUpdate)
      }
    } finally {
      progress.close()
    }
  }


  override fun updateTo(toolBuild: ToolBuild) {
    Logger.error("Not implemented yet")
  }

  private suspend fun updateToItem(item: RemoteFeedItem, automaticUpdate: Boolean) {
    // Only items of the well-known toolbox type are accepted.
    if (item.applicationType != WellKnownApplications.toolbox) {
      notifications.showErrorMessage(i18n.tr("Update failed: Incompatible application type"))
      return
    }
    Logger.info("Scheduled update to $item")
    // The block runs only after pending actions finish, and those actions stay locked while it
    // runs.
    pendingActions.waitNoPendingActionsAndLockAll {
      Logger.info("Completed wait for pending actions. Executing update")
      try {
        myIsLocked.set(true)
        state.emit(statusFromDecision())
        install(item, automaticUpdate)
      } catch (e: Throwable) {
        myIsLocked.set(false)
        state.emit(statusFromDecision())
        throw e
      }
      myIsLocked.set(false)
      state.emit(statusFromDecision())
    }


  }

  private suspend fun onUpdateInstalled(it: LocalFeedItem) {
    // During the MigrationTo2_0 modal state the installed build is not started, and this process
    // keeps running.
    if (uiGlobalState.state.value == UIModalState.MigrationTo2_0) {
      Logger.info("Migration is running, skipping self autoupdate")
      return
    }
    Logger.debug("Upgrade: starting installed build")
    val task = locals.run(it)

    // The new process is told to install and to wait for this process; for pid 4242 the arguments
    // are "--install", "--wait-for-pid", "4242".
    val arguments = mutableListOf("--install", "--wait-for-pid", "$pid")
    // On macOS the current application directory's canonical path is passed as the install target.
    if (OS.isMac) {
      val applicationDir = StandardPaths.getApplicationDir()
      Logger.info("Downloaded fresh update to $applicationDir")
      arguments += "--install-target"
      arguments += applicationDir.canonicalPath
    }

    if (commandLine.isDebug) {
      arguments += "--debug"
    }
    // An unfocused window makes the new process start minimized.
    if (!uiGlobalState.isWindowFocused) {
      arguments += "--minimize"
    }
    try {
      task.start(arguments)
      // A shown window is hidden and disposed, then the code waits one second before exiting.
      if (uiGlobalState.isWindowShown) {
        uiGlobalState.hideAndDisposeWindow()
        delay(1.seconds)
      }
      exitGracefully(statisticsManager, "The updated app is starting, closing the current process")
    } catch (t: Throwable) {
      Logger.info(t, "Failed to prepare update ${t.message}")
      notifications.showErrorMessage(i18n.tr("Unknown error"))
    }
  }

  private val pid: Long
    get() = ProcessHandle.current().pid()

  private suspend fun checkUpdateStatus() {
    val previousModel = myDecision.model

    // The decision is replaced on every call, even when the model is unchanged and no status is
    // emitted.
    myDecision = localFilter.compute()

    if (previousModel != myDecision.model) {
      val newStatus = statusFromDecision()

      // The status is emitted only after this report returns, which includes awaiting the snackbar
      // result.
      reportOfIncompatibilities(newStatus)

      state.emit(newStatus)
    }
  }

  /**
   * Does nothing when the status lists no compatibility issues.
   */
  private suspend fun reportOfIncompatibilities(status: UpdateInfo) {
    if (status.compatibilityIssues.isNotEmpty()) {
      Logger.info("Self update is available, but incompatible: ${status.compatibilityIssues.joinToString()}")
      // notify the user only if we haven't previously notified them for this version
      if (storageManager.storage.value.compatibilityIssuesVersion != status.latestVersion) {
            // show the popup
        val info = snackbarManager.incompatibleUpdate(status.latestVersion!!, status.compatibilityIssues)
        val result = snackbarManager.showSnackbar(info)
        // The version is stored only when the primary action is chosen, so any other answer lets
        // the snackbar show again for the same version on a later model change.
        if (result == SnackbarResult.PrimaryAction) {
          // remember that we've already notified for this version
          storageManager.storage.update { it.copy(compatibilityIssuesVersion = status.latestVersion) }
        }
      }
    }

  }

  /**
   * Logs one update event; "from" is this build's number, "to" is the target build, and result
   * stays null for the "started" stage.
   */
  private fun logUpdateSelf(stage: String, id: Int, build: String, result: String? = null, isAutoUpdate: Boolean = false) {
    statisticsManager.logger.logVararg(
      Fus.Counters.ToolAction.update
    ) {
        this.id = id
        this.product = WellKnownApplications.toolbox
        this.stage = stage
        this.autoUpdate = isAutoUpdate
        this.from = Build.buildNumber
        this.to = build
        this.result = result
    }
  }
}
