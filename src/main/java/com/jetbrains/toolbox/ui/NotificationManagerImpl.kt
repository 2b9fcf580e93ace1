/*
 * Shows and removes desktop notifications. The self-update failure warning is kept in one mutable
 * field, so a later show or clear can delete the earlier one. Both of those methods launch
 * coroutines on the given scope and return at once. Progress notifications are passed to helper
 * functions that run in the rhizome context.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.takeIfExists
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification

import fleet.kernel.change

import java.net.URL

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

class NotificationManagerImpl internal constructor(
  internal val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope,
  internal val rhizomeContext: CoroutineContext,
) : NotificationManager {

  /**
   * Holds the self-update warning that is on screen now, so it can be deleted later; null when
   * none is shown.
   */
  internal var selfUpdateNotification: NotificationEntity? = null

  override fun showSelfUpdateFailNotification(text: LocalizableString, downloadLink: URL) {
    Logger.info("Showing warning notification for self update failure")
    scope.launch {
      // Deletes the previous warning before showing a new one; takeIfExists skips the delete if
      // that entity no longer exists.
      selfUpdateNotification?.let { notification ->
        change {
          notification.takeIfExists()?.let { delete(it) }
        }
      }
      // Saves the entity returned by the change so clear can delete it; with Indefinite duration
      // it stays until deleted here.
      selfUpdateNotification = change {
        showNotification(
          category = SelfUpdateCategory,
          title = text,
          icon = NotificationIcon.warning,
          severity = NotificationSeverity.Warning,
          secondaryActions = listOf(
            NotificationLink.external(
              trl("Open download page"),
              downloadLink.toString()
            ),
            NotificationLink.default(
              trl("Dismiss")
            ) {
              // The click handler launches a coroutine to call clear, which in turn launches its
              // own coroutine to delete the entity and reset the field.
              scope.launch { clearSelfUpdateFailNotification() }
            }
          ),
          duration = NotificationDuration.Indefinite
        )
      }
    }
  }

  override fun clearSelfUpdateFailNotification() {
    scope.launch {
      selfUpdateNotification?.let { notification ->
        change {
          notification.takeIfExists()?.let { delete(it) }
        }
      }
      // Reset after the delete, so calling clear again finds nothing and does nothing.
      selfUpdateNotification = null
    }
  }

  override suspend fun showCWMProgressNotification(
    toolNameWithVersion: String,
    progress: Flow<ProgressNotification>,
    onCancel: () -> Unit
  ) {
    Logger.info("Showing progress notification for $toolNameWithVersion")
    // Runs the helper in rhizomeContext and suspends the caller until it returns, unlike the log
    // collection method below.
    withContext(rhizomeContext) {
      this@NotificationManagerImpl.cwmProgressNotification(
        progress = progress,
        toolName = toolNameWithVersion,
        nm = this@NotificationManagerImpl,
        onCancel = onCancel
      )
    }
  }

  override fun showLogCollectionNotification(
    environmentName: String,
    toolNameWithVersion: String?,
    progress: Flow<ProgressNotification>,
    onCancel: () -> Unit,
  ) {
    Logger.info("Showing progress notification for log collection (environment: $environmentName, tool: $toolNameWithVersion)")
    // Adds rhizomeContext to the launched coroutine, so the caller returns without waiting for the
    // progress to finish.
    scope.launch(rhizomeContext) {
      this@NotificationManagerImpl.logCollectionProgressNotification(
        progress = progress,
        environmentName = environmentName,
        toolName = toolNameWithVersion,
        nm = this@NotificationManagerImpl,
        onCancel = onCancel
      )
    }
  }
}
