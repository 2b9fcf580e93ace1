/*
 * Defines the help-menu actions. Each one requires the window id from the action context, hides
 * itself unless that window is the main window, and, when invoked, opens a help URL, the
 * issue-report URL, the log file or a freshly collected log archive. Opening URLs and paths is
 * delegated to the injected UrlHandler and OSIntegrationManager.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ToolboxLogArchiveCollector
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.notifications.showErrorNotification
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import fleet.kernel.change
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

fun helpPageAction(urlHandler: UrlHandler): Action = buildAction(UIActions.helpPage, trl("Toolbox App Help")) {
    val windowId = required(UIDataKeys.windowId)
    dynamic {
        // The hidden flag is set inside dynamic, so it is recomputed whenever the window id
        // changes rather than fixed when the action is built.
        hidden = windowId.value != KnownWindowIds.mainWindow
        callback {
            urlHandler.openUrl("https://jb.gg/toolbox-app")
        }
    }
}

fun reportIssueAction(urlHandler: UrlHandler): Action = buildAction(UIActions.reportIssue, trl("Report an Issue")) {
    val windowId = required(UIDataKeys.windowId)
    dynamic {
        hidden = windowId.value != KnownWindowIds.mainWindow
        callback {
            urlHandler.openUrl(REPORT_ISSUE_URL)
        }
    }
}

fun showLogsAction(osIntegrationManager: OSIntegrationManager): Action = buildAction(
    UIActions.showLogs,
    if (Os.isMac) {
        trl("Show Logs in Finder")
    } else if (Os.isWindows) {
        trl("Show Logs in Explorer")
    } else {
        trl("Show Logs in File Manager")
    }
) {
    val windowId = required(UIDataKeys.windowId)
    dynamic {
        hidden = windowId.value != KnownWindowIds.mainWindow
        callback {
            osIntegrationManager.openPath(osIntegrationManager.logFile)
        }
    }
}

fun collectLogsAction(logArchiveCollector: ToolboxLogArchiveCollector, osIntegrationManager: OSIntegrationManager): Action =
    buildAction(UIActions.collectLogs, trl("Collect Logs and Diagnostic Data")) {
        val windowId = required(UIDataKeys.windowId)
        dynamic {
            hidden = windowId.value != KnownWindowIds.mainWindow
            callback {
                // Collecting the logs runs on the IO dispatcher in the action's coroutine scope,
                // so the callback returns at once and the archiving does not block the caller.
                coroutineScope.launch(Dispatchers.IO) {
                    val logFile = try {
                        logArchiveCollector.collectAllLogs()
                    } catch (ex: Exception) {
                        // If the coroutine was cancelled, this rethrows the cancellation, so a
                        // cancelled collection is neither logged as a failure nor reported to the
                        // user.
                        currentCoroutineContext().ensureActive()
                        Logger.warn(ex, "Failed to collect Toolbox App logs")
                        null
                    }
                    if (logFile != null) {
                        osIntegrationManager.openPath(logFile)
                    } else {
                        // A null result means collection failed, so the user gets an error
                        // notification instead of a file to open.
                        change { showErrorNotification(trl("Failed to collect Toolbox App logs")) }
                    }
                }
            }
        }
    }
