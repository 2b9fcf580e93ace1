/*
 * Takes each emitted combination of disk usage, disk-usage settings and frontend tool size and
 * decides whether a disk-usage notification should be hidden, have its text updated, or be newly
 * shown. The decision state is shared with other functions through Ref holders: the active
 * notification entity, its shown description, the watcher job and a cached available-space
 * reading. A persisted cache records when a notification was last shown or dismissed. All of it is
 * read and written under one mutex, which is also handed to the watcher coroutine launched for
 * each new notification.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.settings.DiskUsageSettings
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import java.nio.file.Path
import kotlin.time.Clock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * FlowCollector is delegated to a lambda, so every emitted triple runs the whole body while
 * holding the mutex.
 */
private class DiskUsageNotifierCollector(
  private val mutex: Mutex,
  private val clock: Clock,
  private val active: Ref.ObjectRef<NotificationEntity?>,
  private val notificationStateCache: CacheManager<DiskUsageNotificationState>,
  private val shownDescription: Ref.ObjectRef<LocalizableString?>,
  private val watcher: Ref.ObjectRef<Job?>,
  private val coroutineScope: CoroutineScope,
  private val availableSpaceCache: Ref.ObjectRef<CachedAvailableSpace?>,
  private val diskSpaceProbe: DiskSpaceProbe,
  private val cacheLocation: Path,
  private val settingsManager: SettingsManager,
  private val uiGlobalState: UIGlobalState,
  private val refreshTick: MutableStateFlow<Int>,
) : FlowCollector<Triple<DiskUsage, DiskUsageSettings, FileSize>> by FlowCollector<Triple<DiskUsage, DiskUsageSettings, FileSize>>({ (usage, settings, frontendToolsSize) ->
  mutex.withLock {
    // If notifications are disabled or no threshold is set, the threshold is null and no total
    // counts as above it. A configured threshold below MIN_THRESHOLD_BYTES is raised to that
    // minimum.
    val enabledThresholdBytes = if (settings.notificationsEnabled) {
      settings.notificationThresholdBytes?.coerceAtLeast(DiskUsageSettings.MIN_THRESHOLD_BYTES)
    }
    else {
      null
    }
    val totalBytes = usage.totalSize() + frontendToolsSize
    val aboveThreshold = enabledThresholdBytes != null && totalBytes >= enabledThresholdBytes

    if (!aboveThreshold) {
      // clearVisibleNotification is true only when a threshold is in effect.
      hideActiveNotification(active, watcher, shownDescription, notificationStateCache, clearVisibleNotification = enabledThresholdBytes != null)
      return@withLock
    }

    val now = clock.now()

    val shown = active.element
    if (shown != null) {
      val cachedSpace = availableSpace(
        availableSpaceCache = availableSpaceCache,
        diskSpaceProbe = diskSpaceProbe,
        cacheLocation = cacheLocation,
        now = now,
        maxAge = DISK_USAGE_AVAILABLE_SPACE_REFRESH_INTERVAL,
      )
      // An already shown notification is hidden once it stops being relevant given the available
      // space. Otherwise only its text is refreshed, and only when the description differs, so
      // identical descriptions cause no change call.
      if (!isContextuallyRelevant(totalBytes, cachedSpace)) {
        hideActiveNotification(active, watcher, shownDescription, notificationStateCache, clearVisibleNotification = true)
        return@withLock
      }
      val desired = diskUsageNotificationDescription(totalBytes, enabledThresholdBytes)
      if (desired != shownDescription.element) {
        change { shown.setDescription(desired) }
        shownDescription.element = desired
      }
      return@withLock
    }

    val cached = notificationStateCache.cache.value
    // The cooldown runs from the later of the last show and the last dismissal, so dismissing a
    // notification restarts the wait.
    val lastHandledAt = listOfNotNull(cached.lastNotifiedAt, cached.lastDismissedAt).maxOrNull()
    val cooldownActive = lastHandledAt != null && now - lastHandledAt < DISK_USAGE_NOTIFICATION_COOLDOWN
    if (cooldownActive) {
      return@withLock
    }

    // A new notification may reuse an available-space reading up to AVAILABLE_SPACE_CACHE_TTL old,
    // while a shown one uses DISK_USAGE_AVAILABLE_SPACE_REFRESH_INTERVAL.
    val cachedSpace = availableSpace(
      availableSpaceCache = availableSpaceCache,
      diskSpaceProbe = diskSpaceProbe,
      cacheLocation = cacheLocation,
      now = now,
      maxAge = AVAILABLE_SPACE_CACHE_TTL,
    )
    if (!isContextuallyRelevant(totalBytes, cachedSpace)) {
      return@withLock
    }

    val description = diskUsageNotificationDescription(totalBytes, enabledThresholdBytes)
    val entity = change {
      showDiskUsageNotification(
        description = description,
        settingsManager = settingsManager,
        uiGlobalState = uiGlobalState,
        coroutineScope = coroutineScope,
      )
    }
    // Stamping lastNotifiedAt puts later emissions under the cooldown. The refs are filled before
    // the watcher is launched, so it starts with the new entity and description.
    notificationStateCache.cache.update { it.copy(lastNotifiedAt = now) }
    active.element = entity
    shownDescription.element = description
    watcher.element = coroutineScope.launch {
      watchDiskUsage(
        entity = entity,
        refreshTick = refreshTick,
        mutex = mutex,
        active = active,
        notificationStateCache = notificationStateCache,
        watcher = watcher,
        shownDescription = shownDescription,
        clock = clock,
      )
    }
  }
})
