/*
 * Keeps a JSON snapshot of the application model up to date and starts installed applications on
 * request. The snapshot is rebuilt whenever the model or the pending progress changes. A
 * background timer and account events trigger list refreshes, which this class passes on to the
 * injected refresher. Every read of the model casts the holder's current value to
 * ApplicationManagerModel, so the holder must carry that type or the cast throws. The coroutines
 * started in init run in the scope formed by the injected coroutineContext.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.settings.SettingsModelSectionProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val locals: LocalApplications,
  private val remotes: RemoteApplicationsAccess,
  private val projectManager: ProjectManagerImpl,
  private val historyHolder: LocalApplicationsHistoryHolder,
  private val modelHolder: ModelHolder,
  private val notifications: Notifications,
  private val progressManager: ProgressManager,
  private val pending: ApplicationPendingActions,
  private val settings: ChannelSettingsManager,
  private val settingsManager: SettingsManagerImpl,
  private val storageManager: StorageManagerImpl,
  private val downloadManager: DownloadManager,
  private val osLinks: OSLinks,
  private val activationHandlers: ApplicationHandlers,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
  private val statisticsManager: StatisticsManagerImpl,
  private val snackbarManager: SnackbarManager,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  private val accountManager: AccountManager,
  private val applicationRefresher: ApplicationsRefresher,
  private val uiGlobalState: UIGlobalState,
  private val i18n: I18n,
  override val coroutineContext: CoroutineContext,
) : ApplicationManager, ProtocolHandler {

  /**
   * Passes on the refresher's flow directly, so update-check status is owned and emitted by the
   * refresher.
   */
  override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationRefresher.checkingForUpdates

  /**
   * Holds a default ModelJson only until the collector in init first runs; a state flow hands its
   * current value to a new collector, so that happens at once.
   */
  private val _state = MutableStateFlow(ModelJson())
  override val state: StateFlow<ModelJson> = _state.asStateFlow()

  init {
    // Republish the statuses whenever the model or the pending progress changes
    launch {
      // Either source emitting rebuilds the whole snapshot. collectLatest drops a rebuild that is
      // still running when a newer value arrives.
      merge(modelHolder.model, pending.pendingProgress).collectLatest {
        _state.value = getApplicationStatuses()
      }
    }
    // On each timer tick the feed refresh runs only on an unrestricted connection. Purging old
    // versions and cleaning the download directory run either way.
    backgroundTaskScheduler.schedule {
      Logger.info("Feeds refresh called from Timer")
      if (Win32Integration.isUnrestrictedConnection()) {
        scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
      } else {
        Logger.info("The connection is not unrestricted, skipping feed refresh")
      }
      purgeOldVersions(true)
      downloadManager.cleanupDownloadDirectory(false)
    }
    // Runs on the IO dispatcher under its own SupervisorJob instead of the scope's job. The
    // one-second debounce merges bursts of auth events into a single refresh. For example, three
    // events 0.2 s apart cause one refresh, one second after the last event.
    launch(SupervisorJob() + Dispatchers.IO) {
      accountManager.authEvent.debounce(1.seconds).collectLatest {
        scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
      }
    }
    launch {
      accountManager.jba.activeAccount.onChange { _, _ ->
        scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
      }
    }
  }

  private val criticalGap: Duration = 1.seconds
  private var suspiciousCalls = 0
  private var lastActivatedAt: Instant = Instant.DISTANT_PAST
  private var timeToNextActivation: Duration = Duration.ZERO
  private var myReorderLock: Mutex = Mutex()

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    applicationRefresher.scheduleApplicationsListRefresh(reason)
  }

  /**
   * Serialises the current model together with the pending actions, so pending progress appears in
   * the published state.
   */
  internal fun getApplicationStatuses(): ModelJson {
    val model = modelHolder.model.value as ApplicationManagerModel
    return model.toJSON(pending)
  }

  /**
   * Reads the same cast model as the snapshot, so the count matches the most recent model value.
   */
  fun getUpdatesCount(): Int {
    return (modelHolder.model.value as ApplicationManagerModel).getDefaultUpdatesCount()
  }

  /**
   * Finds the installed entry by application type and channel, then picks the item to start. A
   * missing entry or item is logged and shown as an error, and the method returns without
   * throwing.
   */
  override suspend fun activateApplication(
    applicationType: ApplicationType,
    channelId: String,
    subitem: ToolOpenItem.FeedItem?,
  ) {
    val local = (modelHolder.model.value as ApplicationManagerModel).findLocalEntry(
      applicationType,
      channelId,
    )
    if (local == null) {
      Logger.error("LocalEntry not found for $applicationType $channelId")
      notifications.showErrorMessage(i18n.tr("Application not found"))
      return
    }
    val item = local.findActivateItem(subitem)
    if (item == null) {
      Logger.error("LocalItem not found for LocalEntry $local")
      notifications.showErrorMessage(i18n.tr("Application not found"))
      return
    }
    Logger.info("Action: Start $item")
    val runAppAction = locals.run(item)
    // Any Throwable from starting is caught and logged. The user then sees an error naming the
    // application's full name and version.
    try {
      runAppAction.startActivateFrame()
      Logger.info("Application started: $item")
    } catch (e: Throwable) {
      Logger.warn(e, "Application failed to start: $item Error: ${e.message}")
      notifications.showErrorMessage(
        i18n.tr(
          "Cannot start {{appName}}",
          "appName" to getPresentableFullNameAndVersion(item.feedItem),
        )
      )
    }
  }

  companion object {

  }
}
