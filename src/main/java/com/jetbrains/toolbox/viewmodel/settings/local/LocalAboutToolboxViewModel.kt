/*
 * Backs the About section of settings on the local machine. Its version state is built once, at
 * construction, from the build number, the build metadata, the OS and the CPU architecture. Click
 * handlers record a usage-statistics event and, where needed, open a URL or path through the
 * injected handlers. Log collection runs as a coroutine in the supplied scope on the IO
 * dispatcher. It then either opens the collected archive or shows a snackbar when collection
 * fails.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.ToolboxLogArchiveCollector
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.buildDate
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * buildMetadata is used only while building state and is not kept as a field.
 */
@VisibleForTesting
class LocalAboutToolboxViewModel(
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val logArchiveCollector: ToolboxLogArchiveCollector,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val scope: CoroutineScope,
    buildMetadata: BuildMetadata,
) : SettingsViewModel.About {

    /**
     * Computed once, so it never changes afterwards. systemInfo joins three parts with a comma and
     * a space, in the form "<app name and version>, <OS name and version>, <CPU arch>".
     */
    override val state = AppVersionState(
        toolboxVersion = Build.buildNumber.value,
        buildDate = buildMetadata.buildDate,
        systemInfo = "${Build.applicationFullNameVersion}, ${Os.currentNameAndVersion}, ${CpuArch.current.archName}"
    )

    /**
     * Only records a statistics event, passing the given string as linkType; it opens nothing
     * itself.
     */
    override fun onLinkClick(type: String) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = UIAction.OPEN
            generator = UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            linkType = type
        }
    }

    override fun onReportIssueClick(description: String) {
        // Builds the report URL from the user's description and opens it through urlHandler.
        val reportIssueUrl = generateReportIssueUrl("", description)
        urlHandler.openUrl(reportIssueUrl)
    }

    override fun onShowLogFilesClick() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = UIAction.LOG
            generator = UIGenerator.MOUSE
        }

        // The statistics event is logged before the log file is opened.
        osIntegrationManager.openPath(osIntegrationManager.logFile)
    }

    override fun onCollectLogFilesClick(): Job {
        // Records the same LOG event as onShowLogFilesClick.
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = UIAction.LOG
            generator = UIGenerator.MOUSE
        }

        // Collection runs on Dispatchers.IO inside the injected scope, so cancelling that scope
        // also cancels it. The launched Job is what the caller gets back.
        return scope.launch(Dispatchers.IO) {
            val logFilesPath = try {
                logArchiveCollector.collectAllLogs()
            } catch (e: Exception) {
                // rethrows if the coroutine itself was cancelled
                currentCoroutineContext().ensureActive()
                // The ensureActive call above rethrows when the coroutine was cancelled, so a
                // cancellation reaches neither this warning nor the snackbar.
                Logger.warn(e, "Failed to collect local logs")
                null
            }

            // A null path means collection failed, and the user sees a snackbar instead of the
            // path being opened.
            if (logFilesPath != null) {
                osIntegrationManager.openPath(logFilesPath)
            } else {
                snackbarManager.showSnackbar(snackbarManager.failedToCollectLogs())
            }
        }
    }

    /**
     * Only logs a statistics event; it opens nothing itself.
     */
    override fun onThirdPartyLinkClick() {
        statisticsManager.logger.log(
            Fus.Counters.UI.thirdPartySoftware,
            UIAction.OPEN,
            UIGenerator.MOUSE
        )
    }
}
