/*
 * Handles URIs whose host is "educational" by turning their query into an open-course request,
 * finding or installing a compatible IDE, reconfiguring it and launching it with an openCourse
 * command. The handle method parses the URI first, then shows the window and uses a shared set to
 * drop a repeat of a URI that is still being processed. processOpenCourseRequest runs the steps in
 * a fixed order, reporting each stage to the progress manager under the request's session id and
 * logging statistics counters for the request, the installation outcome and the launch. If no tool
 * is found or installed, or configuration fails, an error notification is shown and the IDE is not
 * launched.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.ProgressEvent
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

class EducationalProtocolHandler(
    private val educationalToolManager: EducationalToolManager,
    private val educationalToolReconfiguratorFactory: EducationalToolReconfiguratorFactory,
    private val educationalProgressManager: EducationalProgressManager,
    private val toolManager: ToolManager,
    private val toolLauncher: ToolLauncher,
    private val statisticsManager: StatisticsManager,
    private val i18n: I18n,
    private val notifications: Notifications,
    private val uiWindowManager: UIWindowManager
) : ProtocolHandler {

    /**
     * URIs currently in progress. A concurrent key set lets handle calls from different coroutines
     * test-and-add atomically.
     */
    private val processingUris: MutableSet<URI> = ConcurrentHashMap.newKeySet<URI>()

    override suspend fun canHandle(uri: URI) = "educational" == uri.host

    override suspend fun handle(uri: URI) {
        // Parsing comes before showing the window, so a malformed or incomplete URI returns with
        // no UI and no progress events.
        val openCourseRequest = uri.parse() ?: return
        uiWindowManager.showWindow()
        // add returns false when an equal URI is already present, so an identical request that
        // arrives while the first is still running is ignored.
        if (!processingUris.add(uri)) {
            Logger.info("$uri is already processing")
            return
        }
        try {
            processOpenCourseRequest(openCourseRequest)
        } finally {
            // Removal in finally means an exception or cancellation during processing still lets
            // the same URI be handled again later.
            processingUris.remove(uri)
        }
    }

    private suspend fun processOpenCourseRequest(openCourseRequest: OpenCourseRequest) {
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Started)
        statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseRequest) {
            this.courseId = openCourseRequest.courseId
            this.source = openCourseRequest.source
        }
        // Suspends until installation reaches a terminal state. Null means the tool was not found
        // or failed to install.
        val toolInstallationInfo = findSuitableToolOrInstall(openCourseRequest)
        statisticsManager.logger.logVararg(Fus.Counters.Educational.toolInstallation) {
            this.courseId = openCourseRequest.courseId
            this.source = openCourseRequest.source
            this.tool = toolInstallationInfo?.tool?.toolId
            this.version = toolInstallationInfo?.tool?.buildNumber
            // A null result counts as failed. installed true means a fresh install, and false
            // means an existing tool was found.
            this.installation = when {
                toolInstallationInfo == null -> FusEnums.EducationalToolInstallation.FAILED_TO_INSTALL
                toolInstallationInfo.installed -> FusEnums.EducationalToolInstallation.INSTALLED
                else -> FusEnums.EducationalToolInstallation.FOUND
            }
        }
        val channelId = toolInstallationInfo?.channelId
        if (channelId == null) {
            notifications.showErrorMessage(i18n.tr("Failed to find or install IDE to open a course"))
            return
        }
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Configuring)
        val configurator = educationalToolReconfiguratorFactory.createToolReconfigurator(openCourseRequest)
        toolManager.reconfigure(channelId, configurator)
        // first suspends on the configurator's progress flow until a Finished state appears. The
        // cast holds because the predicate accepts only Finished.
        val result = configurator.progress.first { it is EducationalToolReconfigurator.State.Finished } as EducationalToolReconfigurator.State.Finished
        if (!result.jetBrainsAcademyPluginInstalled) {
            educationalProgressManager.reportProgress(
                openCourseRequest.sessionId,
                ProgressEvent.Error(ProgressEvent.ErrorKind.ConfigurationFailed)
            )
            // The non-null assertion holds because channelId is non-null only when
            // toolInstallationInfo is non-null.
            val toolName = toolInstallationInfo!!.tool.toolName
            val toolVersion = toolInstallationInfo.tool.versionName
            val notificationMessage = i18n.tr("Failed to configure {{toolName}} {{toolVersion}} to open a course", "toolName" to toolName, "toolVersion" to toolVersion)
            notifications.showErrorMessage(notificationMessage)
            return
        }
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Configured)
        val finalChannelId = channelId
        // For courseId 123 and source marketplace, the arguments are openCourse --marketplace 123.
        // isPlainLaunchArgument has already rejected values that start with '-' or contain
        // whitespace or '='.
        val deferred = toolLauncher.launchTool(
            finalChannelId, null, false, null,
            listOf("openCourse", "--${openCourseRequest.source}", openCourseRequest.courseId)
        )
        // Finished is reported only after the launch completes. await rethrows if the launch
        // failed, which skips the final progress event and the counter.
        deferred.await()
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Finished)
        statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseDialog) {
            this.courseId = openCourseRequest.courseId
            this.source = openCourseRequest.source
            this.tool = toolInstallationInfo!!.tool.toolId
            this.version = toolInstallationInfo.tool.buildNumber
        }
    }

    private suspend fun findSuitableToolOrInstall(openCourseRequest: OpenCourseRequest): EducationalToolManager.InstalledToolInfo? {
        val state = educationalToolManager.findSuitableToolOrInstall(
            openCourseRequest.compatibleToolIds,
            openCourseRequest.minToolVersion
        )
        // Every state, including intermediate ones, is forwarded as a progress event before the
        // filter. first stops collecting at the first terminal state, and NotFound or Failed then
        // map to null.
        return state.onEach { educationalProgressManager.reportProgress(openCourseRequest.sessionId, it.toProgressMessage()) }
            .first {
                it is EducationalToolManager.NotFound ||
                    it is EducationalToolManager.Failed ||
                    it is EducationalToolManager.InstalledOrFound
            } // waits for a terminal installation state
            .let { it as? EducationalToolManager.InstalledOrFound }
            ?.info
    }

    /**
     * Maps each installer state to the matching progress event. InstalledOrFound carries the tool
     * id, version name and whether the tool was freshly installed.
     */
    private fun EducationalToolManager.ToolInstallationState.toProgressMessage(): ProgressEvent = when (this) {
        EducationalToolManager.Started -> ProgressEvent.ToolInstallationStarted
        EducationalToolManager.NotFound -> ProgressEvent.Error(ProgressEvent.ErrorKind.ToolNotFound)
        is EducationalToolManager.Installing -> ProgressEvent.ToolInstallation(build)
        EducationalToolManager.Failed -> ProgressEvent.Error(ProgressEvent.ErrorKind.ToolInstallationFailed)
        is EducationalToolManager.InstalledOrFound -> ProgressEvent.ToolInstalledOrFound(info.tool.toolId.value, info.tool.versionName, info.installed)
    }

    /**
     * Returns null when courseId, source or tools is missing. For tools=a,b the request lists two
     * ApplicationTypes. A missing minToolVersion or minPluginVersion becomes BuildNumber.ZERO, and
     * a missing pluginChannel becomes "stable".
     */
    private fun URI.parse(): OpenCourseRequest? {
        val query = parseQuery()
        val courseId = query["courseId"] ?: return null
        val source = query["source"] ?: return null
        if (!isPlainLaunchArgument(courseId) || !isPlainLaunchArgument(source)) {
            Logger.warn("Ignoring open course request with malformed courseId or source")
            return null
        }
        val tools = query["tools"] ?: return null
        // A blank tools value is rejected here, because split would otherwise yield a single blank
        // tool type.
        if (tools.isBlank()) return null
        val compatibleToolTypes = tools.split(",").map { ApplicationType(it) }
        return OpenCourseRequest(
            courseId = courseId,
            source = source,
            compatibleToolIds = compatibleToolTypes,
            minToolVersion = query["minToolVersion"]?.let { BuildNumber(it) } ?: BuildNumber.ZERO,
            minPluginVersion = query["minPluginVersion"]?.let { BuildNumber(it) } ?: BuildNumber.ZERO,
            pluginChannel = query["pluginChannel"] ?: "stable",
            sessionId = SessionId.from(query["sessionId"])
        )
    }

    /**
     * "kotlin-101" passes, while "-x", "a b", "k=v" and "" all fail, so each value stays one
     * positional launch argument.
     */
    private fun isPlainLaunchArgument(value: String): Boolean =
        value.isNotBlank() && !value.startsWith("-") && value.none { it.isWhitespace() || it.isISOControl() || it == '=' }
}
