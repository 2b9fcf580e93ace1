/*
 * Shows one progress notification for a Code With Me session start or a log collection run. Both
 * entry points forward to a shared helper, which creates an indefinite notification, updates it
 * for each progress item and deletes it when progress ends, fails or is cancelled.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.takeIfExists
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

internal val SelfUpdateCategory = NotificationCategory("selfUpdate", trl("Toolbox App update"))

private val ProgressCategory = NotificationCategory("progress", trl("Progress"))

internal suspend fun NotificationManagerImpl.cwmProgressNotification(
  progress: Flow<ProgressNotification>,
  toolName: String,
  nm: NotificationManagerImpl,
  onCancel: () -> Unit,
) = progressNotification(progress, trl("Starting Code With Me session…"), toolName, onCancel)

internal suspend fun NotificationManagerImpl.logCollectionProgressNotification(
  progress: Flow<ProgressNotification>,
  environmentName: String,
  toolName: String?,
  nm: NotificationManagerImpl,
  onCancel: () -> Unit,
) = progressNotification(progress, trl("Collecting logs and diagnostic data…"), listOfNotNull(environmentName, toolName).joinToString(" · "), onCancel)

/**
 * Shows one notification for the run of [progress]: each InProgress item updates its progress and cancel link; it is
 * removed when Finished arrives or the flow completes.
 */
private suspend fun progressNotification(
  progress: Flow<ProgressNotification>,
  title: LocalizableString,
  subject: String,
  onCancel: () -> Unit,
) {
  // Built once and shown for every cancelable item, then cleared for items that cannot be
  // cancelled.
  val cancel = listOf(NotificationLink.default(trl("Cancel")) { onCancel() })
  val notification = change {
    // The indefinite duration keeps the notification up until the finally block deletes it.
    showNotification(ProgressCategory, title, null, NotificationSeverity.Generic, notr(subject), duration = NotificationDuration.Indefinite)
  }
  try {
    // takeWhile stops at Finished without handling it, and items of any other kind are skipped.
    progress.takeWhile { it !is ProgressNotification.Finished }.collect { item ->
      if (item !is ProgressNotification.InProgress) return@collect
      change {
        val value = item.progress?.value?.value
        // A missing progress value switches the bar to indeterminate.
        if (value == null) notification.setIndeterminateProgress() else notification.setProgress(this, value, item.title)
        notification.setSecondaryActions(this, if (item.isCancelable) cancel else null)
      }
    }
  }
  finally {
    // NonCancellable lets the deletion run even when the collecting coroutine is cancelled.
    withContext(NonCancellable) {
      // takeIfExists skips the delete when the notification entity no longer exists.
      change { notification.takeIfExists()?.let { delete(it) } }
    }
  }
}
