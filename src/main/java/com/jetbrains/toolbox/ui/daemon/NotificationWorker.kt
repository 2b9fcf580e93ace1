/*
 * Turns daemon failure events from the persistent reporter into notifications, each tracked by a
 * DaemonFailureNotificationEntity that links the notification to the failure's diagnostics. The
 * worker collects events and passes each one to handleDaemonFailureEvent. That function clears old
 * entities and then shows a persistent-failure or recovered-failure notification. Sharing logs
 * marks the entity as uploading, which blocks all later events until the upload finishes and the
 * entity is deleted. Entity and notification changes run inside change transactions.
 */
package com.jetbrains.toolbox.ui.daemon

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildType
import com.jetbrains.toolbox.type
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureEvent
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureKind
import com.jetbrains.toolbox.platform.daemon.diagnostics.PersistentDaemonFailureReporter
import com.jetbrains.toolbox.platform.koin.WorkerScope
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationPresentationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.NotificationsHandlerScope
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.troubleshooting.DaemonFailureReportService

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts one long-lived collector in the worker scope, so events are handled one at a time in the
 * order the reporter emits them.
 */
fun WorkerScope.daemonFailureNotificationWorker(
    appCs: CoroutineScope,
    urlHandler: UrlHandler,
    reporter: PersistentDaemonFailureReporter,
    reportService: DaemonFailureReportService,
    settingsManager: SettingsManager,
) {
    launch {
        // Handling suspends the collector, so the next event waits until the current notification
        // has been set up.
        reporter.events.collect { event ->
            handleDaemonFailureEvent(appCs, urlHandler, reportService, settingsManager, event)
        }
    }
}

suspend fun handleDaemonFailureEvent(
    appCs: CoroutineScope,
    urlHandler: UrlHandler,
    reportService: DaemonFailureReportService,
    settingsManager: SettingsManager,
    event: DaemonFailureEvent,
) {
    // While any upload is running, the event is dropped entirely, with no cleanup either, so the
    // progress notification of the running upload stays intact.
    if (DaemonFailureNotificationEntity.all().any { it.uploading }) {
        return
    }
    // Drops every earlier notification entity so that at most one daemon failure notification
    // exists after this event; a Recovered event only does this cleanup.
    change {
        DaemonFailureNotificationEntity.all().filter { !it.uploading }.forEach { delete(it) }
    }
    when (event) {
        is DaemonFailureEvent.Recovered -> Unit

        is DaemonFailureEvent.Failure -> when (event.diagnostics.kind) {
            // Persistent failures are shown on every build type and ignore the dismissal setting.
            DaemonFailureKind.PERSISTENT -> showPersistentFailureNotification(appCs, reportService, urlHandler, event)

            DaemonFailureKind.TEMPORARY -> {
                // Recovered failures are only reported outside of release builds
                if (Build.type !is BuildType.Release && !settingsManager.settings.value.internal.daemonRecoveryReportDismissed) {
                    showRecoveredFailureNotification(appCs, reportService, settingsManager, event)
                }
            }
        }
    }
}

private suspend fun showPersistentFailureNotification(
    appCs: CoroutineScope,
    reportService: DaemonFailureReportService,
    urlHandler: UrlHandler,
    event: DaemonFailureEvent.Failure,
) {
    // The notification and its tracking entity are created in the same transaction, so the entity
    // exists as soon as the notification does.
    change {
        // Assigned right after the notification is created; the actions only run later
        lateinit var failureNotificationEntity: DaemonFailureNotificationEntity
        // The action lambdas capture the lateinit variable; they are only invoked on a later
        // click, after it has been assigned.
        val notification = showNotification(
            category = DaemonNotifications,
            title = trl("JetBrains Daemon isn’t running"),
            icon = NotificationIcon.error,
            severity = NotificationSeverity.Error,
            description = trl("Opening JetBrains links from the browser and some sign-in flows may not work. To recover, try manually terminating the jetbrainsd process and restart Toolbox."),
            buttonAction = NotificationButton.secondary(trl("Learn more")) {
                urlHandler.openUrl("https://help.example/daemon")
            },
            secondaryActions = listOf(
                NotificationLink.default(trl("Share logs")) {
                    // Here the handler scope is the lambda receiver, while the recovered
                    // notification's button passes it as the parameter.
                    shareLogs(
                        entity = failureNotificationEntity,
                        appCs = appCs,
                        reportService = reportService,
                        diagnostics = event.diagnostics,
                        hs = this,
                    )
                }
            ),
            duration = NotificationDuration.Indefinite,
        )
        // The entity keeps the diagnostics that a later share-logs click uploads.
        failureNotificationEntity = DaemonFailureNotificationEntity.create(event.diagnostics, notification)
    }
}

/**
 * Unlike the persistent notification, this one is informational, offers sharing as the primary
 * button and cannot be closed by the user.
 */
private suspend fun showRecoveredFailureNotification(
    appCs: CoroutineScope,
    reportService: DaemonFailureReportService,
    settingsManager: SettingsManager,
    event: DaemonFailureEvent.Failure,
) {
    change {
        // Assigned right after the notification is created; the actions only run later
        lateinit var failureNotificationEntity: DaemonFailureNotificationEntity
        val notification = showNotification(
            category = DaemonNotifications,
            title = trl("Help us improve Toolbox"),
            icon = NotificationIcon.info,
            severity = NotificationSeverity.Generic,
            description = trl("Toolbox ran into an internal issue but recovered automatically. Share logs to help us prevent this in the future."),
            buttonAction = NotificationButton.primary(trl("Share logs")) {
                shareLogs(
                    entity = failureNotificationEntity,
                    appCs = appCs,
                    reportService = reportService,
                    diagnostics = event.diagnostics,
                    hs = it,
                )
            },
            secondaryActions = listOf(
                NotificationLink.default(trl("Don’t show this again")) {
                    dontShowAgainAction(failureNotificationEntity, appCs, settingsManager)
                }
            ),
            duration = NotificationDuration.Indefinite,
        ).also { NotificationPresentationEntity.getOrNew(it).setClosable(false) }
        failureNotificationEntity = DaemonFailureNotificationEntity.create(event.diagnostics, notification)
    }
}

/**
 * Persists the dismissal first, so later TEMPORARY failures skip the notification; the entity is
 * removed in a new coroutine, and the exists check covers the case where a newer event already
 * deleted it.
 */
private fun dontShowAgainAction(
    entity: DaemonFailureNotificationEntity,
    appCs: CoroutineScope,
    settingsManager: SettingsManager
) {
    settingsManager.updateInternalSettings { settings ->
        settings.copy(daemonRecoveryReportDismissed = true)
    }
    appCs.launch {
        change {
            if (entity.exists()) {
                delete(entity)
            }
        }
    }
}

private fun shareLogs(
    entity: DaemonFailureNotificationEntity,
    hs: NotificationsHandlerScope,
    appCs: CoroutineScope,
    reportService: DaemonFailureReportService,
    diagnostics: DaemonFailureDiagnostics,
) {
    // Keeps the notification open after the click so the upload progress stays visible.
    hs.presentationBehaviorModifier.closeNotificationAfterExecution = false
    // Runs in the application scope so the upload outlives the notification handler.
    appCs.launch {
        change {
            // If the notification is already gone, the entity is not marked as uploading, but the
            // upload below still runs.
            if (entity.notification.exists()) {
                // Once marked, handleDaemonFailureEvent ignores new events until this entity is
                // deleted.
                entity.markUploading()
                entity.notification.setIndeterminateProgress()
                // Removing both actions prevents a second upload from the same notification.
                entity.notification.setPrimaryAction(this, null)
                entity.notification.setSecondaryActions(this, emptyList())
            }
        }
        // The upload runs outside any transaction, so the database is not held while the report is
        // sent.
        try {
            reportService.reportDaemonFailure(diagnostics)
        } finally {
            // NonCancellable lets the cleanup run even if the application scope is cancelled;
            // otherwise a leftover uploading entity would block every later event.
            withContext(NonCancellable) {
                change {
                    if (entity.exists()) {
                        delete(entity)
                    }
                }
            }
        }
    }
}

/**
 * Shared category for both daemon notifications.
 */
private val DaemonNotifications = NotificationCategory("daemon", trl("JetBrains Daemon"))
