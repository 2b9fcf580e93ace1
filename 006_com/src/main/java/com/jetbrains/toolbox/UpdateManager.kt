/*
 * Checks for, installs and updates applications, and republishes a snapshot of item lists after
 * each refresh. checkForUpdates decides whether sources are refreshed or only republished, and
 * publishState builds the snapshot, hands it to itemLoader and then emits the reason. installItem
 * and updateApplication look items up in itemLoader's current snapshot, so they rely on an earlier
 * publish. Failures are logged and shown through the error handler, and updateApplication also
 * throws InstallException.
 */
package com.jetbrains.toolbox

import c.a.Cl
import c.a.g.Ga
import c.b.e.JsonObject
import java.time.Instant
import java.util.Timer
import org.tinylog.kotlin.Logger

class UpdateManager : UpdateTask, Cl {
  companion object {
    private val F: Array<String>
  }
  private val timer: Timer
  private val finished: EventChannel<Unit>
  val reasonChannel: EventChannel<EventType>
  /**
   * Time of the last full refresh; checkForUpdates compares it with a 300-second window.
   */
  private var lastCheck: Instant
  private val stateChannel: EventChannel<AppStateModel>
  private val statusChannel: EventChannel<OutputProcessedEvent>
  private val period: Long
  private var counter: Int
  private var lastUpdate: Instant
  private var nextDelay: Long
  private var task: Ga? = null

  private val classifier: KeyClassifier
  private val itemSync: ItemSync
  private val dialogRouter: FilteredViewModel
  private val state: ItemCoordinator
  private val dispatcher: OverflowChannel
  private val analytics: ModelSanitizer
  private val itemLoader: LifecycleBinder
  private val handler: AppErrorHandler
  private val progress: ProgressRunner
  private val platform: PlatformService
  private val bundleIntegrator: BundleManager
  private val cache: List<TrackerPorter>

  /**
   * The items list is read once and passed both filtered and raw. The reason is emitted only after
   * the snapshot goes to itemLoader.
   */
  suspend fun publishState(reason: EventType): ItemModel {
    Logger.info("${F[43]}$reason")
    val items = this.state.items()
    val itemModel = this.itemSync.snapshot(
      this.dialogRouter.filterInstalled(this.dispatcher.installed()),
      this.dialogRouter.filterAvailable(this.dispatcher.available()),
      this.dialogRouter.filterItems(
        this.state.updates()
      ),
      this.dialogRouter.filterItems(
        this.state.pending()
      ),
      this.dialogRouter.filterItems(items),
      items,
      this.analytics.summary(),
      this.cache
    )
    this.itemLoader.publish(itemModel)
    this.reasonChannel.emit(reason)
    return itemModel
  }

  fun itemFlow(): EventFlow<AppStateModel> {
    return this.stateChannel.flow()
  }

  fun statusFlow(): EventFlow<OutputProcessedEvent> {
    return this.statusChannel.flow()
  }

  fun currentItem(): AppStateModel {
    return this.itemLoader.current().stateFor(this.platform)
  }

  fun itemCount(): Int {
    return this.itemLoader.current().count()
  }

  override fun completionFlow(): EventFlow<Unit> {
    return this.finished.flow()
  }

  override fun reasonFlow(): EventFlow<EventType> {
    return this.reasonChannel.flow()
  }

  /**
   * Example: with lastCheck at 10:00:00, a WINDOW_SHOWN call at 10:02 does nothing, another
   * non-user reason at 10:02 only republishes, and any call at 10:06 refreshes. USER_REQUEST
   * refreshes at any time and passes true to dispatcher.refresh.
   */
  suspend fun checkForUpdates(reason: EventType) {
    // A recent check is only republished, unless the user asked for a fresh one
    if (reason != EventType.USER_REQUEST && this.lastCheck.plusSeconds(300L)
        .isAfter(Instant.now())
    ) {
      // Within the window, window-shown and scheduled checks skip publishing entirely.
      if (reason != EventType.WINDOW_SHOWN && reason != EventType.SCHEDULED_UPDATE) {
        this.publishState(reason)
      }
    } else {
      // The timestamp is set before the refreshes, so a refresh that throws still starts a new
      // 300-second window.
      this.lastCheck = Instant.now()
      val userRequest = reason == EventType.USER_REQUEST
      this.dispatcher.refresh(userRequest)
      this.state.refresh()
      this.publishState(reason)
    }
  }

  /**
   * Never throws for a missing item or unresolved info: it shows an error and returns. Errors from
   * the action are caught, logged and shown, not rethrown.
   */
  suspend fun installItem(applicationType: String, channelId: String, itemJson: JsonObject?) {
    val applicationItem = this.itemLoader.current().find(applicationType, channelId)
    if (applicationItem == null) {
      Logger.c("${F[197]}$applicationType $channelId")
      this.handler.showError(F[53])
      return
    }
    val itemInfo: ItemInfo? = applicationItem.resolve(itemJson)
    if (itemInfo == null) {
      Logger.c("${F[16]}$itemInfo")
      this.handler.showError(F[64])
      return
    }
    Logger.info("${F[66]}${itemInfo.id()}")
    val appAction = this.state.actionFor(itemInfo)
    try {
      appAction.run()
      Logger.info("${F[107]}$itemInfo")
    } catch (ex: Throwable) {
      Logger.c(ex, "${F[41]}$itemInfo${F[111]}${ex.message}")
      this.handler.showError(i18n.tr(F[158], itemInfo.product().displayName(), ex.message))
    }
  }

  /**
   * A missing item only shows an error, while a null lifetime from prepare shows an error and also
   * throws InstallException.
   */
  suspend fun updateApplication(applicationType: String, channelId: String) {
    val applicationItem = this.itemLoader.current().find(applicationType, channelId)
    if (applicationItem == null) {
      this.handler.showError(F[188])
      return
    }
    val remoteItem = applicationItem.remote()
    Logger.info("${F[91]}${remoteItem.id()}")
    // The progress text depends only on whether applicationType equals F[164].
    val message = if (applicationType == F[164])
      i18n.tr(F[138])
    else
      i18n.tr(F[174])
    val lifetime = this.platform.prepare(remoteItem, message, Priority.INDETERMINATE)
    if (lifetime == null) {
      val name = remoteItem.product().displayName()
      val message2 = if (applicationType == F[164])
        i18n.tr(F[142], name)
      else
        i18n.tr(F[198], name)
      Logger.c("${F[77]}$name${F[173]}$remoteItem")
      this.handler.showError(message2)
      throw InstallException(F[160])
    }
    try {
      this.processLocal(applicationItem, lifetime)
    } catch (ex: Throwable) {
      var mx = ex.message
      // When the exception has no message, a type-dependent fallback plus a shared suffix becomes
      // the InstallException text.
      if (mx == null) {
        mx = if (applicationType == F[164]) F[122] else F[74]
        mx = mx + F[56]
      }
      throw InstallException(mx)
    } finally {
      // The item state is refreshed and the lifetime released on success and on failure
      try {
        // The nested finally releases the lifetime even if refresh throws.
        this.state.refresh()
      } finally {
        lifetime.release()
      }
    }
  }

  /**
   * build is passed as the channelId argument of updateApplication.
   */
  suspend fun showProgressDialog(applicationType: String, build: String) {
    val content = if (applicationType == F[49])
      i18n.tr(F[50])
    else
      i18n.tr(F[102])
    this.progress.run(content, Priority.INDETERMINATE) {
      updateApplication(applicationType, build)
    }
  }

  /**
   * Runs processApplication inside the progress runner with an indeterminate priority.
   */
  suspend fun showDialog(applicationType: String, channelId: String) {
    val content = i18n.tr(F[124])
    this.progress.run(content, Priority.INDETERMINATE) {
      processApplication(applicationType, channelId)
    }
  }
}
