/*
 * Handles URIs whose host is "educational" by turning their query into a course-open request, then
 * finding or installing a compatible IDE, reconfiguring it and launching it with an openCourse
 * command. handle parses first, shows the window, and uses a shared concurrent set to drop
 * repeated requests before calling processOpenCourseRequest. That method logs a usage counter at
 * three points: on request, after tool lookup and after launch. It stops with an error
 * notification if no channel is found or the reconfiguration reports no plugin. Reconfiguration
 * must finish before launch.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import kotlinx.coroutines.flow.first
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

class EducationalProtocolHandler(
  private val educationalToolManager: EducationalToolManager,
  private val educationalToolReconfiguratorFactory: EducationalToolReconfiguratorFactory,
  private val toolManager: ToolManager,
  private val toolLauncher: ToolLauncher,
  private val statisticsManager: StatisticsManager,
  private val i18n: I18n,
  private val notifications: Notifications,
  private val uiWindowManager: UIWindowManager,
) : ProtocolHandler {

  // URIs currently being handled, so that repeated requests for the same URI are ignored
  private val processingUris: MutableSet<URI> = ConcurrentHashMap.newKeySet<URI>()

  override fun canHandle(uri: URI): Boolean {
    // Only the host is checked, so a URI with missing parameters still passes here and is dropped
    // later by parse.
    return "educational" == uri.host
  }

  override suspend fun handle(uri: URI) {
    // Unparseable URIs return before the window is shown or the set is touched, so nothing needs
    // removing for them.
    val request = parse(uri) ?: return

    uiWindowManager.showWindow()

    // add returns false when an equal URI is already present, so the same link opened twice while
    // the first is still running is logged and ignored.
    if (!processingUris.add(uri)) {
      Logger.info("$uri is already processing")

      return
    }

    // The URI is removed on both the normal and the failing path so it never stays blocked; any
    // Throwable, cancellation included, is rethrown after cleanup.
    try {
      processOpenCourseRequest(request)
    }
    catch (t: Throwable) {
      processingUris.remove(uri)
      throw t
    }

    processingUris.remove(uri)
  }

  private suspend fun processOpenCourseRequest(openCourseRequest: OpenCourseRequest) {
    statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseRequest) {
      courseId = openCourseRequest.courseId
      source = openCourseRequest.source
    }
    val toolInstallationInfo = educationalToolManager.findSuitableToolOrInstall(
      openCourseRequest.compatibleToolIds,
      openCourseRequest.minToolVersion
    )
    statisticsManager.logger.logVararg(Fus.Counters.Educational.toolInstallation) {
      courseId = openCourseRequest.courseId
      source = openCourseRequest.source
      tool = toolInstallationInfo?.tool?.toolId
      version = toolInstallationInfo?.tool?.buildNumber
      installation = when {
        // A null result means no tool was found or installed; otherwise the installed flag
        // separates a fresh install from an existing tool.
        toolInstallationInfo == null -> FusEnums.EducationalToolInstallation.FAILED_TO_INSTALL
        toolInstallationInfo.installed -> FusEnums.EducationalToolInstallation.INSTALLED
        else -> FusEnums.EducationalToolInstallation.FOUND
      }
    }
    val channelId = toolInstallationInfo?.channelId
    if (channelId == null) {
      val s = i18n.tr("Failed to find or install IDE to open a course")

      notifications.showErrorMessage(s)
      return
    }

    val configurator = educationalToolReconfiguratorFactory.createToolReconfigurator(
      openCourseRequest
    )
    toolManager.reconfigure(channelId, configurator)

    // first suspends until progress emits a Finished state and skips earlier states; the cast
    // holds because the predicate just matched that type.
    val result = configurator.progress.first { it is EducationalToolReconfigurator.State.Finished } as EducationalToolReconfigurator.State.Finished
    if (!result.jetBrainsAcademyPluginInstalled) {
      // The !! holds because channelId was non-null only when toolInstallationInfo was non-null.
      val toolVersion = toolInstallationInfo!!.tool.versionName
      val toolName = toolInstallationInfo.tool.toolName

      val notificationMessage = i18n.tr(
        "Failed to configure {{toolName}} {{toolVersion}} to open a course",
        "toolName" to toolName,
        "toolVersion" to toolVersion
      )

      notifications.showErrorMessage(notificationMessage)
      return
    }

    // For source "x" and courseId "42", the tool receives the arguments openCourse --x 42.
    val deferred = toolLauncher.launchTool(
      channelId,
      null,
      false,
      null,
      listOf("openCourse", "--${openCourseRequest.source}", openCourseRequest.courseId)
    )
    // Awaiting makes the final counter fire only after launch completes; a launch failure
    // propagates to handle's cleanup.
    deferred.await()
    statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseDialog) {
      courseId = openCourseRequest.courseId
      source = openCourseRequest.source
      tool = toolInstallationInfo!!.tool.toolId
      version = toolInstallationInfo.tool.buildNumber
    }
  }

  private fun parse(uri: URI): OpenCourseRequest? {
    val parsedQuery = uri.parseQuery()
    // courseId, source and tools are required; any missing one, or a blank tools value, makes the
    // whole URI ignored.
    val courseId = parsedQuery["courseId"] ?: return null
    val source = parsedQuery["source"] ?: return null
    val tools = parsedQuery["tools"] ?: return null
    if (tools.isBlank()) return null

    // For example, tools=a,b gives two ApplicationType entries.
    val compatibleToolTypes = tools.split(",").map { ApplicationType(it) }
    // Absent version parameters default to BuildNumber.ZERO and an absent plugin channel to
    // "stable".
    val minToolVersion = parsedQuery["minToolVersion"]?.let { BuildNumber(it) } ?: BuildNumber.ZERO
    val minPluginVersion = parsedQuery["minPluginVersion"]?.let { BuildNumber(it) } ?: BuildNumber.ZERO
    val pluginChannel = parsedQuery["pluginChannel"] ?: "stable"

    return OpenCourseRequest(
      courseId,
      source,
      compatibleToolTypes,
      minToolVersion,
      minPluginVersion,
      pluginChannel
    )
  }
}
