package com.jetbrains.toolbox.diskUsage

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.settings.DiskUsageSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateDiskUsageSettings
import fleet.kernel.change
import java.nio.file.Path
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting

private val DiskUsageNotificationCategory = NotificationCategory(
  id = "disk-usage",
  name = trl("Disk usage"),
)

private val DiskUsageNotificationTitle = trl("Free up disk space on your computer")

/**
 * The value is parsed with Duration.parse, which accepts ISO-8601 or Kotlin duration strings. An
 * unparsable value throws when this property is first initialized.
 */
val DISK_USAGE_NOTIFICATION_COOLDOWN: Duration =
  System.getProperty("toolbox.diskUsage.notification.cooldown")?.let { Duration.parse(it) }
    ?: 30.days

val AVAILABLE_SPACE_CACHE_TTL: Duration = 2.minutes

/**
 * Startup grace period before the first evaluation.
 */
private val DISK_USAGE_NOTIFICATION_STARTUP_DELAY: Duration =
  System.getProperty("toolbox.diskUsage.notification.startupDelay")?.let { Duration.parse(it) }
    ?: 10.seconds

/**
 * Period after which the available-space reading is refreshed when it kept the warning back.
 */
val DISK_USAGE_AVAILABLE_SPACE_REFRESH_INTERVAL: Duration =
  System.getProperty("toolbox.diskUsage.availableSpace.refreshInterval")?.let { Duration.parse(it) }
    ?: 10.seconds

private fun openDiskUsageSettings(scope: CoroutineScope, uiGlobalState: UIGlobalState) {
  // The event is launched so the button callback returns without waiting on it.
  scope.launch { uiGlobalState.processEvent(UIEvent.OpenSettings(pane = "DiskUsage")) }
}

private fun disableDiskUsageWarning(scope: CoroutineScope, settingsManager: SettingsManager) {
  scope.launch { settingsManager.updateDiskUsageSettings { it.copy(warnWhenDiskUsageIsHigh = false) } }
}

/**
 * Both sizes are rendered with one decimal, so small changes in the total may not change the text.
 */
private fun diskUsageNotificationDescription(total: FileSize, thresholdBytes: Long): LocalizableString {
  return trl(
    "Download cache, previous versions, leftover tool directories, and cached frontends are using {{size}}, which exceeds your {{threshold}} threshold. Review them in Settings \u2192 Tools and choose what to remove.",
    "size" to total.toString(1),
    "threshold" to FileSize(thresholdBytes).toString(1),
  )
}

@VisibleForTesting
context(_: ChangeScope)
/**
 * This must run inside a change transaction, which the ChangeScope context requires.
 */
fun showDiskUsageNotification(
  description: LocalizableString,
  settingsManager: SettingsManager,
  uiGlobalState: UIGlobalState,
  coroutineScope: CoroutineScope,
): NotificationEntity {
  return showNotification(
    category = DiskUsageNotificationCategory,
    title = DiskUsageNotificationTitle,
    icon = NotificationIcon.warning,
    severity = NotificationSeverity.Warning,
    description = description,
    primaryButton = NotificationButton.primary(
      trl("Review items"),
    ) { openDiskUsageSettings(coroutineScope, uiGlobalState) },
    tertiaryLinks = listOf(
      NotificationLink.default(
        trl("Disable warning"),
      ) { disableDiskUsageWarning(coroutineScope, settingsManager) },
    ),
    duration = NotificationDuration.Indefinite,
    false,
    false,
  )
}

/**
 * Seeds a default threshold if none is set yet, then evaluates the user's disk-usage settings
 * (plus the off-DB tool sizes) and keeps the warning notification in sync.
 */
@VisibleForTesting suspend fun diskUsageNotifier(
  diskUsageManager: DiskUsageManager,
  settingsManager: SettingsManager,
  notificationStateCache: CacheManager<DiskUsageNotificationState>,
  clock: Clock,
  cacheLocation: Path,
  diskSpaceProbe: DiskSpaceProbe,
  uiGlobalState: UIGlobalState,
  coroutineScope: CoroutineScope,
  toolManager: ToolManager,
  fileSystem: FileSystem,
) {
  // The null check is repeated inside the update because the default is computed off the lock on
  // the IO dispatcher. A threshold that was set meanwhile is kept and not overwritten.
  if (settingsManager.settings.value.diskUsage.notificationThresholdBytes == null) {
    val defaultBytes = withContext(Dispatchers.IO) { computeDefaultDiskUsageThresholdBytes(cacheLocation) }
    settingsManager.updateDiskUsageSettings {
      if (it.notificationThresholdBytes == null) it.copy(notificationThresholdBytes = defaultBytes) else it
    }
  }

  // Give the app a moment before the first evaluation — see [DISK_USAGE_NOTIFICATION_STARTUP_DELAY].
  delay(DISK_USAGE_NOTIFICATION_STARTUP_DELAY)

  // The tool path sets are summed as one set, so a path present in both regular and frontend tools
  // is counted once. A path whose tree size is null adds zero.
  diskUsageNotifierImpl(
    diskUsageManager = diskUsageManager,
    diskUsageSettings = settingsManager.settings.map { it.diskUsage }.distinctUntilChanged(),
    notificationStateCache = notificationStateCache,
    settingsManager = settingsManager,
    uiGlobalState = uiGlobalState,
    coroutineScope = coroutineScope,
    cacheLocation = cacheLocation,
    diskSpaceProbe = diskSpaceProbe,
    clock = clock,
    // Off-DB disk usage: the tool directories, summed here and folded into the combined evaluation.
    frontendToolsSize = toolManager.model.map { model ->
      model.regularTools.values.mapNotNull { it.path }.toSet() +
        model.frontendTools.values.mapNotNull { it.path }.toSet() +
        model.orphanedToolsDirs
    }.distinctUntilChanged().map { paths -> FileSize(paths.sumOf { path -> treeSize(fileSystem, path) ?: 0L }) }
      .flowOn(Dispatchers.IO),
  )
}

/**
 * Core evaluation loop. Combines disk usage, settings, off-DB tool sizes and a refresh tick
 * into a single flow and keeps the warning notification in sync.
 */
@VisibleForTesting suspend fun diskUsageNotifierImpl(
  diskUsageManager: DiskUsageManager,
  diskUsageSettings: Flow<DiskUsageSettings>,
  notificationStateCache: CacheManager<DiskUsageNotificationState>,
  settingsManager: SettingsManager,
  uiGlobalState: UIGlobalState,
  coroutineScope: CoroutineScope,
  cacheLocation: Path,
  diskSpaceProbe: DiskSpaceProbe,
  clock: Clock,
  frontendToolsSize: Flow<FileSize>,
) {
  // Guards the notifier state below against concurrent evaluations and watcher callbacks.
  val mutex = Mutex()
  // These variables are read and written only while holding mutex.
  var availableSpaceCache: CachedAvailableSpace? = null
  var active: NotificationEntity? = null
  var watcher: Job? = null
  var shownDescription: LocalizableString? = null
  // Bumped to force a re-evaluation, e.g. to re-read the available space later.
  val refreshTick = MutableStateFlow(0)

  /**
   * Returns the cached available-space value if it is younger than [ttl]; otherwise re-reads it
   * via [DiskSpaceProbe], stamps it, and stores it. Callers hold [mutex].
   */
  suspend fun availableSpace(now: Instant, ttl: Duration): Long? {
    val cached = availableSpaceCache
    // For example, a reading taken 90 seconds ago is returned with the 2-minute TTL, while one
    // taken 2 minutes ago is re-read.
    if (cached != null && now - cached.checkedAt < ttl) return cached.value
    val fresh = diskSpaceProbe.availableSpaceFor(cacheLocation)
    availableSpaceCache = CachedAvailableSpace(fresh, now)
    return fresh
  }

  // Hook for suppressing the warning based on the total and the available space; currently always relevant.
  fun isContextuallyRelevant(total: Long, available: Long?): Boolean = true

  /**
   * Cancels the watcher, forgets the active notification and deletes it; optionally clears the
   * persisted cooldown.
   */
  suspend fun hideActiveNotification(clearCooldown: Boolean) {
    // With nothing shown this is a no-op, and the cooldown stays as it is even when clearCooldown
    // is true.
    val entity = active ?: return
    // The watcher is cancelled before the entity is deleted, so the deletion cannot reach the
    // watcher's cleanup path.
    watcher?.cancel()
    active = null
    watcher = null
    shownDescription = null
    change { delete(entity) }
    if (clearCooldown) {
      notificationStateCache.cache.update { state -> state.copy(dismissedUntil = null, shownAt = null) }
    }
  }

  // combine emits only after every source has emitted once. The refreshTick value is ignored
  // because it only re-triggers the evaluation.
  combine(diskUsageManager.state, diskUsageSettings, frontendToolsSize, refreshTick) { diskUsage, settings, size, _ ->
    Triple(diskUsage, settings, size)
  }.collect { (diskUsage, settings, size) ->
    mutex.withLock {
      // A null database size counts as zero. For example, no database size, a 2 GB download cache
      // and 3 GB of tool directories give a total of 5 GB.
      val totalSize = (diskUsage.databaseSize ?: 0) + diskUsage.toolboxBackendDownloadCacheSize + size.bytes
      val thresholdBytes = settings.notificationThresholdBytes
      val now = clock.now()
      val dismissedUntil = notificationStateCache.cache.value.dismissedUntil

      // Evaluation order:
      //  1. Warning disabled or usage below threshold: hide any live notification and clear the
      //     persisted cooldown, so the next rise re-fires immediately.
      //  2. Live notification: replace it when its description has drifted.
      //  3. Cooldown still running: suppress.
      //  4. Otherwise show a fresh notification and stamp the cooldown, if it is relevant;
      //     if not, schedule another evaluation after the refresh interval.
      when {
        // Usage exactly at the threshold does not warn, and a null threshold counts as disabled.
        !settings.warnWhenDiskUsageIsHigh || thresholdBytes == null || totalSize <= thresholdBytes -> {
          hideActiveNotification(clearCooldown = true)
        }

        active != null -> {
          val newDescription = diskUsageNotificationDescription(FileSize(totalSize), thresholdBytes)
          // The notification is replaced only when the new description differs from the shown one.
          // Replacing it neither restamps nor clears the cooldown.
          if (shownDescription != newDescription) {
            hideActiveNotification(clearCooldown = false)
            val notification = change {
              showDiskUsageNotification(newDescription, settingsManager, uiGlobalState, coroutineScope)
            }
            active = notification
            watcher = coroutineScope.launch {
              // The watcher fires once the notification is hidden. It clears the state only if
              // that notification is still the active one, so a late watcher for a replaced
              // notification leaves its successor alone. A user dismissal keeps the cooldown
              // stamped at show time.
              notification.isHidden.first { it }
              mutex.withLock {
                if (active == notification) {
                  active = null
                  watcher = null
                  shownDescription = null
                }
              }
            }
            shownDescription = newDescription
          }
        }

        // A null or past dismissedUntil falls through to the show branch.
        dismissedUntil != null && dismissedUntil > now -> {
          // Cooldown still running: keep quiet.
        }

        else -> {
          val available = availableSpace(now, AVAILABLE_SPACE_CACHE_TTL)
          if (isContextuallyRelevant(totalSize, available)) {
            val description = diskUsageNotificationDescription(FileSize(totalSize), thresholdBytes)
            val notification = change {
              showDiskUsageNotification(description, settingsManager, uiGlobalState, coroutineScope)
            }
            // The cooldown starts when the notification is shown, not when it is dismissed. With
            // the default of 30 days, no new notification appears for 30 days unless usage first
            // falls to the threshold or below, which clears the cooldown.
            notificationStateCache.cache.update { state ->
              state.copy(dismissedUntil = now + DISK_USAGE_NOTIFICATION_COOLDOWN, shownAt = now)
            }
            active = notification
            watcher = coroutineScope.launch {
              notification.isHidden.first { it }
              mutex.withLock {
                if (active == notification) {
                  active = null
                  watcher = null
                  shownDescription = null
                }
              }
            }
            shownDescription = description
          } else {
            // This is launched in the outer scope, so the delay does not hold the mutex. Bumping
            // refreshTick re-runs the evaluation with the same inputs.
            coroutineScope.launch {
              delay(DISK_USAGE_AVAILABLE_SPACE_REFRESH_INTERVAL)
              refreshTick.update { it + 1 }
            }
          }
        }
      }
    }
  }
}
