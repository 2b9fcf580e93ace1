/*
 * Opens a course from an external URI whose host is "educational". handle parses the query into a
 * course request and shows the window, and it skips a URI that is already being processed. It then
 * waits briefly for a progress session to connect, optionally runs a login, and asks the course
 * opener to start. After that it watches the request's entity state until it ends, forwarding each
 * state as a progress event and showing a localized notification on errors. The set of in-flight
 * URIs is the only mutable state shared between concurrent handle calls.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.ProgressEvent
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseEntity
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState
import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequestId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

private const val LOGIN_PROPERTY = "login"

class EducationalProtocolHandler(
  private val courseOpener: CourseOpener,
  private val educationalJBALoginManager: EducationalJBALoginManager,
  private val educationalProgressManager: EducationalProgressManager,
  private val i18n: I18n,
  private val notifications: Notifications,
  private val windowManager: WindowManager,
) : ProtocolHandler {
  /**
   * URIs currently being handled; a concurrent key set lets parallel handle calls add and remove
   * entries without extra locking.
   */
  private val processingUris = ConcurrentHashMap.newKeySet<URI>()

  override suspend fun canHandle(uri: URI): Boolean = uri.host == "educational"

  override val impliesUiMode: Boolean = true

  override suspend fun handle(uri: URI) {
    // A URI that fails to parse returns before the window is shown; a duplicate still brings the
    // window up before being ignored.
    val parsedUri = parse(uri) ?: return
    windowManager.showWindow()

    // add returns false when another call already holds an equal URI, so the duplicate only logs
    // and returns.
    if (!processingUris.add(uri)) {
      Logger.info("$uri is already processing")
      return
    }

    try {
      processOpenCourseRequest(parsedUri)
    }
    finally {
      // Runs even if processing throws or is cancelled, so the same URI can be handled again
      // later.
      processingUris.remove(uri)
    }
  }

  private suspend fun processOpenCourseRequest(parsed: ParsedOpenCourseUri) {
    // The session wait comes first, giving the progress session up to one second to connect before
    // any progress is reported for it.
    waitForProgressSessionConnection(parsed.sessionId)
    if (parsed.needToLogin) {
      // The window is shown again only after a successful login; the course is opened whether or
      // not the login succeeded.
      val loggedIn = educationalJBALoginManager.initiateJBALoginAndWait()
      if (loggedIn) {
        windowManager.showWindow()
      }
    }

    val id = courseOpener.open(parsed.request)

    observeStateAndReport(id, parsed)
  }

  private suspend fun observeStateAndReport(id: OpenCourseRequestId, parsed: ParsedOpenCourseUri) {
    // Each state maps to its matching ProgressEvent; error states also show a notification naming
    // the tool, and Cancelled reports nothing.
    onOpenCourseRequestStateChange(id) { state ->
      when (state) {
        OpenCourseState.Started -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.Started)
        }

        OpenCourseState.ToolInstallationStarted -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.ToolInstallationStarted)
        }

        is OpenCourseState.ToolInstallation -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.ToolInstallation(state.build))
        }

        is OpenCourseState.ToolInstalledOrFound -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.ToolInstalledOrFound(
            state.info.tool.toolId.value,
            state.info.tool.versionName,
            state.info.installed,
          ))
        }

        OpenCourseState.Configuring -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.Configuring)
        }

        OpenCourseState.Configured -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.Configured)
        }

        is OpenCourseState.Error -> {
          when (val kind = state.kind) {
            OpenCourseState.ErrorKind.ToolNotFound -> {
              educationalProgressManager.reportProgress(
                parsed.sessionId,
                ProgressEvent.Error(ProgressEvent.ErrorKind.ToolNotFound)
              )
              notifications.showErrorMessage(i18n.tr("Failed to find IDE to open a course"))
            }
            is OpenCourseState.ErrorKind.ToolInstallationFailed -> {
              educationalProgressManager.reportProgress(
                parsed.sessionId,
                ProgressEvent.Error(ProgressEvent.ErrorKind.ToolInstallationFailed)
              )
              val notificationMessage = i18n.tr(
                "Failed to install {{toolName}} {{toolVersion}} to open a course",
                "toolName" to kind.build.tool.name,
                "toolVersion" to kind.build.version.name
              )
              notifications.showErrorMessage(notificationMessage)
            }
            is OpenCourseState.ErrorKind.ConfigurationFailed -> {
              educationalProgressManager.reportProgress(
                parsed.sessionId,
                ProgressEvent.Error(ProgressEvent.ErrorKind.ConfigurationFailed)
              )
              val notificationMessage = i18n.tr(
                "Failed to configure {{toolName}} {{toolVersion}} to open a course",
                "toolName" to kind.info.tool.toolName,
                "toolVersion" to kind.info.tool.versionName,
              )
              notifications.showErrorMessage(notificationMessage)
            }
          }
        }

        is OpenCourseState.Finished -> {
          educationalProgressManager.reportProgress(parsed.sessionId, ProgressEvent.Finished)
        }

        OpenCourseState.Cancelled -> {

        }
      }
    }
  }


  private suspend fun onOpenCourseRequestStateChange(
    id: OpenCourseRequestId,
    onEach: suspend (OpenCourseState) -> Unit
  ) {
    // first() keeps collecting until the predicate returns true. Each non-null state is passed to
    // onEach before that check, so the terminal state is reported too. Collection stops on a
    // terminal state or when the entity no longer exists (null).
    query { OpenCourseEntity.get(id)?.state }.asValuesFlow().first { state ->
      if (state != null) {
        onEach(state)
      }
      state == null || state.isTerminal()
    }
  }

  private suspend fun waitForProgressSessionConnection(sessionId: SessionId) {
    // SessionId.NULL means the URI carried no usable session, so there is nothing to wait for.
    if (sessionId == SessionId.NULL) return

    // Polls every 100 ms for at most 1 s, about ten checks; on timeout withTimeoutOrNull just
    // returns null and execution continues.
    withTimeoutOrNull(SESSION_CONNECTION_MAX_WAITING_TIME) {
      while (!educationalProgressManager.sessions.containsKey(sessionId)) {
        Logger.debug("Can't find connection for sessionId $sessionId")
        delay(SESSION_CONNECTION_CHECK_INTERVAL)
      }
    }

    // This final check only decides which message is logged; a missing session does not stop the
    // course from opening.
    if (educationalProgressManager.sessions.containsKey(sessionId)) {
      Logger.debug("Connection for sessionId $sessionId found!")
    }
    else {
      Logger.debug("No connection for sessionId $sessionId")
    }
  }

  private fun parse(uri: URI): ParsedOpenCourseUri? {
    // Each known key is removed as it is read, so only unrecognised parameters remain in query and
    // are passed on to the request.
    val query = uri.parseQuery().toMutableMap()
    // can't do anything without courseId for now and if source is unknown
    val courseId = query.remove("courseId") ?: return null
    val source = query.remove("source") ?: return null
    // if tools is empty we have nothing to do
    val tools = query.remove("tools")
              ?.takeUnless { it.isBlank() } ?: return null
    // A missing minimum version defaults to BuildNumber.ZERO.
    val minToolVersion = query.remove("minToolVersion")?.let { BuildNumber(it) }
                         ?: BuildNumber.ZERO
    val minPluginVersion = query.remove("minPluginVersion")?.let { BuildNumber(it) }
                           ?: BuildNumber.ZERO
    val pluginChannel = query.remove("pluginChannel") ?: "stable"
    val sessionId = SessionId.from(query.remove("sessionId"))
    // toBoolean is case-insensitive, so "TRUE" enables login; any other value or a missing key
    // gives false.
    val needToLogin = query.remove(LOGIN_PROPERTY)?.toBoolean() ?: false

    // For example, tools=a,b yields two ToolIds, "a" and "b", in that order.
    val toolIds = tools.split(",").map { ToolId(it) }

    val openCourseRequest = OpenCourseRequest(
      courseId,
      source,
      toolIds,
      minToolVersion,
      minPluginVersion,
      pluginChannel,
      query
    )

    return ParsedOpenCourseUri(openCourseRequest, sessionId, needToLogin)
  }

  /**
   * Result of parse: the request passed to the course opener, plus the session and login flag used
   * only by this handler.
   */
  private data class ParsedOpenCourseUri(
    val request: OpenCourseRequest,
    val sessionId: SessionId,
    val needToLogin: Boolean,
  )

  companion object {
    private val SESSION_CONNECTION_MAX_WAITING_TIME = 1.seconds
    private val SESSION_CONNECTION_CHECK_INTERVAL = 100.milliseconds
  }
}
