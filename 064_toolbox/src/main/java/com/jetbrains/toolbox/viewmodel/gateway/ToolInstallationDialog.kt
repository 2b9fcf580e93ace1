/*
 * Turns a pre-install check result into a yes-or-no answer on whether a tool installation should
 * go ahead, asking the user when disk space is short. showDialog branches first on the check
 * outcome and then on whether the extra data is NotEnoughDiskSpace. The disk-space cases build a
 * notification whose button and links complete a CompletableDeferred, and
 * awaitNotEnoughSpaceResolution suspends until one of them does. Other failures are reported
 * through a snackbar, and other warnings are handed to the dialog manager. Choosing to clean
 * Toolbox files opens the DiskUsage settings page and still answers false.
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
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.PreInstallCheckResultExtra
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the collaborators used by showDialog. i18nState is read at the moment a reason is
 * localized, so the current language is used rather than the one in effect when this object was
 * built.
 */
internal class ToolInstallationDialog(
    private val uiGlobalState: UIGlobalState,
    private val manager: DialogManager,
    private val snackbarManager: SnackbarManager,
    private val i18nState: StateFlow<I18n>,
) {
    /**
     * WillSucceed returns true with no UI. WillFail always returns false, after any user
     * interaction. MayFail returns true only for Install anyway, or else whatever the dialog
     * manager answers.
     */
    suspend fun showDialog(message: PreInstallCheckResult): Boolean {
        val result = when (message) {
            is PreInstallCheckResult.WillSucceed -> true
            is PreInstallCheckResult.WillFail -> when (val extra = message.extra) {
                is PreInstallCheckResultExtra.NotEnoughDiskSpace -> {
                    // The install cannot proceed: offer cleaning Toolbox files (when that may help) or cancelling.
                    val canCleanToolbox = extra.canCleaningToolboxHelp()
                    // Suspends the caller until the user acts. The notification is indefinite and
                    // has no close button, so its actions are the only way to resume.
                    val decision = awaitNotEnoughSpaceResolution { deferred ->
                        showNotification(
                            ToolInstallNotificationCategory,
                            title = trl("Not enough disk space"),
                            icon = NotificationIcon.error,
                            severity = NotificationSeverity.Error,
                            text = if (canCleanToolbox) {
                                trl(
                                    "Only {{available}} of free disk space is available, but the distribution requires {{required}}. Cleaning Toolbox files may free up to {{tbxCleanup}}",
                                    "required" to extra.required.humanFileSize(2),
                                    "available" to extra.available.humanFileSize(2),
                                    "tbxCleanup" to extra.toolboxCleanupSize.humanFileSize(2)
                                )
                            } else {
                                trl(
                                    "Only {{available}} of free disk space is available, but the distribution requires {{required}}",
                                    "required" to extra.required.humanFileSize(2),
                                    "available" to extra.available.humanFileSize(2)
                                )
                            },
                            button = if (canCleanToolbox) {
                                // The primary action depends on whether cleaning can help. It is
                                // Clean Toolbox files when it can, and Cancel installation when it
                                // cannot.
                                NotificationButton.primary(trl("Clean Toolbox files")) {
                                    deferred.complete(NotEnoughSpaceResolution.CleanToolbox)
                                }
                            } else {
                                // Cancel is the only way out.
                                NotificationButton.primary(trl("Cancel installation")) {
                                    deferred.complete(NotEnoughSpaceResolution.Cancel)
                                }
                            },
                            extraLinks = buildList {
                                // Cancel appears as a link only when the primary button is the
                                // clean action. This keeps cancelling reachable exactly once in
                                // both layouts.
                                if (canCleanToolbox) {
                                    add(
                                        NotificationLink.default(trl("Cancel installation")) {
                                            deferred.complete(NotEnoughSpaceResolution.Cancel)
                                        }
                                    )
                                }
                            },
                            duration = NotificationDuration.Indefinite,
                            hideCloseButton = true,
                        )
                    }
                    when (decision) {
                        // A null decision is treated the same as cancelling.
                        null -> false
                        // A show-stopping check's dialog cannot resolve to Proceed (only MayFail offers it).
                        NotEnoughSpaceResolution.Proceed -> error("Unreachable state")
                        NotEnoughSpaceResolution.Cancel -> false
                        NotEnoughSpaceResolution.CleanToolbox -> {
                            // Opening the DiskUsage settings is the whole clean action here. This
                            // call still reports false, so the installation does not continue from
                            // this point.
                            uiGlobalState.processEvent(
                                UIEvent.OpenSettings(optionSetId = "DiskUsage")
                            )
                            false
                        }
                    }
                }

                else -> {
                    // Any other blocking reason is localized with the current I18n and shown as an
                    // installation error snackbar. It returns false at once, without waiting for
                    // the user.
                    snackbarManager.showSnackbar(snackbarManager.installationError(localize(message.reason, i18nState.value)))
                    false
                }
            }

            is PreInstallCheckResult.MayFail -> when (val extra = message.extra) {
                is PreInstallCheckResultExtra.NotEnoughDiskSpace -> {
                    // The install may fail with the detected free space; let the user install anyway,
                    // cancel, or clean Toolbox files.
                    val canCleanToolbox = extra.canCleaningToolboxHelp()
                    // This is the warning variant of the dialog above. Install anyway is always
                    // the primary button and Cancel is always a link, while the clean link is
                    // added only when cleaning may help.
                    val decision = awaitNotEnoughSpaceResolution { deferred ->
                        showNotification(
                            ToolInstallNotificationCategory,
                            title = trl("Tool installation may fail"),
                            icon = NotificationIcon.warning,
                            severity = NotificationSeverity.Warning,
                            text = if (canCleanToolbox) {
                                trl(
                                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}. Cleaning Toolbox files may free up to {{tbxCleanup}}",
                                    "required" to extra.required.humanFileSize(2),
                                    "available" to extra.available.humanFileSize(2),
                                    "tbxCleanup" to extra.toolboxCleanupSize.humanFileSize(2)
                                )
                            } else {
                                trl(
                                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                                    "required" to extra.required.humanFileSize(2),
                                    "available" to extra.available.humanFileSize(2)
                                )
                            },
                            button = NotificationButton.primary(trl("Install anyway")) {
                                deferred.complete(NotEnoughSpaceResolution.Proceed)
                            },
                            extraLinks = buildList {
                                add(
                                    NotificationLink.default(trl("Cancel installation")) {
                                        deferred.complete(NotEnoughSpaceResolution.Cancel)
                                    }
                                )
                                if (canCleanToolbox) {
                                    add(
                                        NotificationLink.default(trl("Clean Toolbox files")) {
                                            deferred.complete(NotEnoughSpaceResolution.CleanToolbox)
                                        }
                                    )
                                }
                            },
                            duration = NotificationDuration.Indefinite,
                            hideCloseButton = true,
                        )
                    }
                    when (decision) {
                        null -> false
                        // This is the only branch in which the user's choice lets the installation
                        // continue.
                        NotEnoughSpaceResolution.Proceed -> true
                        NotEnoughSpaceResolution.Cancel -> false
                        NotEnoughSpaceResolution.CleanToolbox -> {
                            uiGlobalState.processEvent(
                                UIEvent.OpenSettings(optionSetId = "DiskUsage")
                            )
                            false
                        }
                    }
                }

                else -> manager.showToolInstallationMayFailDialog(localize(message.reason, i18nState.value))
            }
        }
        return result
    }

    /**
     * Shows the notification built by [buildNotification] and suspends until one of its actions
     * completes the given deferred with the user's decision.
     */
    private suspend fun awaitNotEnoughSpaceResolution(buildNotification: ChangeScope.(CompletableDeferred<NotEnoughSpaceResolution>) -> NotificationEntity): NotEnoughSpaceResolution? =
        coroutineScope {
            // A fresh deferred per call ties each notification's actions to this one wait. Because
            // CompletableDeferred.complete has no effect once the deferred is completed, only the
            // first click decides, and later clicks on the same notification are ignored.
            val deferred = CompletableDeferred<NotEnoughSpaceResolution>()
            // The notification entity is created inside a change block, with the builder run as a
            // ChangeScope receiver.
            change { buildNotification(deferred) }
            // Suspends until an action completes the deferred. If the surrounding coroutine is
            // cancelled first, await throws CancellationException instead of returning a decision.
            deferred.await()
        }

    /**
     * Cleaning is offered only if the freed space plus the free space, plus a margin of 1 shl 30 =
     * 1,073,741,824, strictly exceeds the requirement. In GiB: with 2 available and 1 cleanable,
     * the total is 2 + 1 + 1 = 4. That is enough for a requirement of 3.5 but not for 5, or for
     * exactly 4.
     */
    private fun PreInstallCheckResultExtra.NotEnoughDiskSpace.canCleaningToolboxHelp() =
        toolboxCleanupSize + available + (1 shl 30) > required
}
