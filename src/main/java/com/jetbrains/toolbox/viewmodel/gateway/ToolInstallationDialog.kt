/*
 * Turns a pre-install check result into a decision on whether a tool installation should go ahead,
 * asking the user where needed. A disk-space shortfall is shown as an indefinite notification
 * whose buttons complete a deferred. awaitNotEnoughSpaceResolution creates that notification in a
 * change transaction, waits for an answer, then deletes it. Other MayFail reasons go to the dialog
 * manager, other WillFail reasons to an error snackbar, and WillSucceed proceeds directly.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.PreInstallCheckResultExtra
import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.rete.Rete
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared category for every notification raised here, labelled with a translatable title.
 */
private val ToolInstallNotificationCategory = NotificationCategory("tool_install", trl("Installation"))

/**
 * Outcome of a disk-space notification; a null resolution stands for the notification going away
 * without a choice.
 */
private enum class NotEnoughSpaceResolution {
  Proceed,
  Cancel,
  CleanToolbox
}

/**
 * Each showDialog call builds its own notification and deferred, so concurrent calls do not share
 * a result.
 */
class ToolInstallationDialog(
  private val uiGlobalState: UIGlobalState,
  private val manager: DialogManager,
  private val snackbarManager: SnackbarManager,
  private val i18nState: StateFlow<I18n>
) {
  /**
   * Whether the space freed by cleaning Toolbox files, together with the available space and a safety margin,
   * could exceed the space the installation requires.
   */
  private fun canCleaningToolboxHelp(extra: PreInstallCheckResultExtra.NotEnoughDiskSpace) =
    extra.toolboxCleanupSize + extra.available + WARNING_BUFFER_BYTES > extra.required

  /**
   * Suspends until the user answers. It proceeds for WillSucceed or when the user overrides a
   * MayFail space warning, returns the dialog manager's result for other MayFail reasons, and
   * declines in every other case.
   */
  suspend fun showDialog(message: PreInstallCheckResult) = when (message) {
    is PreInstallCheckResult.MayFail -> {
      val extra = message.extra
      if (extra is PreInstallCheckResultExtra.NotEnoughDiskSpace) {
        // Example: required 10 GiB, available 3 GiB and cleanup 6.5 GiB give 3 + 6.5 + 1 = 10.5 >
        // 10, so the clean option appears. With cleanup of 6 GiB the sum is exactly 10, and
        // because the test is strict the option is hidden.
        val canClean = canCleaningToolboxHelp(extra)
        when (awaitNotEnoughSpaceResolution { scope, result ->
          with(scope) { showNotification(
            category = ToolInstallNotificationCategory,
            title = trl("Tool installation may fail"),
            icon = NotificationIcon.warning,
            severity = NotificationSeverity.Warning,
            description = if (canClean)
              trl("Only {{available}} of free disk space is available. The distribution may require up to {{required}}. Cleaning Toolbox files may free up to {{tbxCleanup}}",
                "required" to humanFileSize(extra.required, 2),
                "available" to humanFileSize(extra.available, 2),
                "tbxCleanup" to humanFileSize(extra.toolboxCleanupSize, 2)
              )
            else
              trl("Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                "required" to humanFileSize(extra.required, 2),
                "available" to humanFileSize(extra.available, 2)),
            buttonAction = NotificationButton.primary(trl("Install anyway")) { result.complete(NotEnoughSpaceResolution.Proceed) },
            secondaryActions = buildList {
              // Cancel is always offered as a link, while the primary button proceeds despite the
              // warning.
              add(NotificationLink.default(trl("Cancel installation")) { result.complete(NotEnoughSpaceResolution.Cancel) })
              if (canClean) {
                add(NotificationLink.default(trl("Clean Toolbox files")) { result.complete(NotEnoughSpaceResolution.CleanToolbox) })
              }
            },
            duration = NotificationDuration.Indefinite,
          ) }
        }) {
          // Null means the notification was disposed without a button press, which is treated as
          // declining.
          null -> false
          NotEnoughSpaceResolution.Proceed -> true
          NotEnoughSpaceResolution.Cancel -> false
          NotEnoughSpaceResolution.CleanToolbox -> {
            // Nothing is cleaned here: settings open with the disk usage field highlighted and
            // this attempt is abandoned, so installation needs a new check afterwards.
            uiGlobalState.processEvent(UIEvent.OpenSettings(initialHighlightField = "DiskUsage"))
            false
          }
        }
      } else {
        // Reasons other than disk space are localized with the i18n value current at call time.
        val localizedReason = message.reason.localize(i18nState.value)
        manager.showToolInstallationMayFailDialog(localizedReason)
      }
    }
    is PreInstallCheckResult.WillFail -> {
      val extra = message.extra
      if (extra is PreInstallCheckResultExtra.NotEnoughDiskSpace) {
        // The same test decides the layout: if cleaning could help, cleaning is the primary button
        // and cancel becomes a link.
        val canClean = canCleaningToolboxHelp(extra)
        when (awaitNotEnoughSpaceResolution { scope, result ->
          with(scope) { showNotification(
            category = ToolInstallNotificationCategory,
            title = trl("Not enough disk space"),
            icon = NotificationIcon.error,
            severity = NotificationSeverity.Error,
            description = if (canClean)
              trl("Only {{available}} of free disk space is available, but the distribution requires {{required}}. Cleaning Toolbox files may free up to {{tbxCleanup}}",
                "required" to humanFileSize(extra.required, 2),
                "available" to humanFileSize(extra.available, 2),
                "tbxCleanup" to humanFileSize(extra.toolboxCleanupSize, 2)
              )
            else
              trl("Only {{available}} of free disk space is available, but the distribution requires {{required}}",
                "required" to humanFileSize(extra.required, 2),
                "available" to humanFileSize(extra.available, 2)),
            buttonAction = if (canClean)
              NotificationButton.primary(trl("Clean Toolbox files")) { result.complete(NotEnoughSpaceResolution.CleanToolbox) }
            else
              NotificationButton.primary(trl("Cancel installation")) { result.complete(NotEnoughSpaceResolution.Cancel) },
            secondaryActions = buildList {
              // When cleaning could not help, cancel is the only button and there are no links, so
              // the user can only cancel or let the notification be removed.
              if (canClean) {
                add(NotificationLink.default(trl("Cancel installation")) { result.complete(NotEnoughSpaceResolution.Cancel) })
              }
            },
            duration = NotificationDuration.Indefinite,
          ) }
        }) {
          null -> false
          // No button in this notification completes with Proceed, so reaching this branch throws
          // IllegalStateException.
          NotEnoughSpaceResolution.Proceed -> error("Unreachable state")
          NotEnoughSpaceResolution.Cancel -> false
          NotEnoughSpaceResolution.CleanToolbox -> {
            uiGlobalState.processEvent(UIEvent.OpenSettings(initialHighlightField = "DiskUsage"))
            false
          }
        }
      } else {
        // Non-space failures are reported in a snackbar without waiting for the user, and
        // installation is declined.
        val error = snackbarManager.installationError(message.reason.localize(i18nState.value))
        snackbarManager.showSnackbar(error)
        false
      }
    }
    is PreInstallCheckResult.WillSucceed -> true
  }

  /**
   * Owns the notification's lifetime: it is built inside a change transaction, resolved by a
   * button or by disposal, and then deleted.
   */
  private suspend fun awaitNotEnoughSpaceResolution(
    buildNotification: (ChangeScope, CompletableDeferred<NotEnoughSpaceResolution?>) -> NotificationEntity,
  ): NotEnoughSpaceResolution? = coroutineScope {
    val result = CompletableDeferred<NotEnoughSpaceResolution?>()
    val notification = change {
      buildNotification(this, result)
    }

    // Requires a Rete in the calling coroutine context; without one, the !! throws
    // NullPointerException before any waiting.
    val rete = currentCoroutineContext()[Rete]!!
    // Completing an already completed deferred changes nothing, so the disposal caused by the
    // delete below cannot overwrite a button's choice.
    notification.onDispose(rete) {
      // If the notification is removed by other means, there won't be any resolution
      result.complete(null)
    }

    // Suspends until a button handler or the disposal handler completes result.
    val decision = result.await()
    // Removes the notification once a decision exists, so it does not stay on screen after the
    // user has chosen.
    change {
      delete(notification)
    }

    decision
  }

}

/**
 * Safety margin of 1 GiB added when estimating whether cleaning Toolbox files could free enough disk space.
 */
private const val WARNING_BUFFER_BYTES: Long = 1024L * 1024L * 1024L
