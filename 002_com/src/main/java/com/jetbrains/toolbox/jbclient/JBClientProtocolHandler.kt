/*
 * Turns client join requests into a JetBrains Client launch with progress snackbars. A protocol
 * URI is checked for the path /code-with-me/join, and then its "v" parameter chooses how join data
 * is built. A 't' origin gets the data from the enterprise session provider. A 'c' origin reads a
 * build number and a Base64-encoded join link straight from the query. Every route ends in runCwm,
 * which shows the window and mirrors the launch stages as snackbars. CWMLobbyError failures reach
 * the user as a localized snackbar, while other failures are only logged.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

import java.net.URI
import java.util.Base64

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

class JBClientProtocolHandler(
  private val jbClientManager: JBClientManager,
  private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
  private val uiWindowManager: UIWindowManager,
  private val snackbarManager: SnackbarManager,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope,
) : CodeWithMeJoinService, ProtocolHandler {
  /**
   * Any URI whose host is exactly "client" is accepted here, whatever its path; the path is
   * checked later in handleOrError.
   */
  override fun canHandle(uri: URI): Boolean = uri.host == "client"

  override suspend fun handle(uri: URI) {
    try {
      handleOrError(uri)
    }
    catch (e: CWMLobbyError) {
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(e.localized.localize(i18n.value)))
      Logger.warn(e, "Can't handle client uri=$uri")
    }
    catch (e: Throwable) {
      // Catching Throwable would also catch cancellation, so ensureActive rethrows when this
      // coroutine was cancelled instead of only logging it.
      coroutineContext.ensureActive()
      Logger.warn(e, "Can't handle client uri=$uri")
    }
  }

  internal suspend fun handleOrError(uri: URI) {
    // Blank pieces from leading, doubled or trailing slashes are dropped, so "/code-with-me/join/"
    // gives [code-with-me, join]; segments after the second are ignored.
    val segments = uri.path.split("/").filter { it.isNotBlank() }
    if (segments.isEmpty()) throw CWMLobbyError.CWMError("no URI segments")
    when (segments.first()) {
      "code-with-me" -> {}
      else -> {
        throw CWMLobbyError.CWMError("Unknown first segment: ${segments.first()}")
      }
    }
    if (segments.size == 1) {
      throw CWMLobbyError.CWMError("no code with me subsegment")
    }
    when (segments[1]) {
      "join" -> join(uri)
      else -> {
        throw CWMLobbyError.CWMError("unknown segments after ${segments.first()}")
      }

    }
  }

  override suspend fun join(joinLink: URI) {
    Logger.info("Going to join cwm session")
    val query = joinLink.parseQuery()
    // The value packs an origin letter and a version: "t1" gives origin 't' and version 1, and
    // "c12" gives 'c' and 12.
    val serverOriginAndVersion = query.getOrError("v")
    if (serverOriginAndVersion.isEmpty()) throw CWMLobbyError.CWMError("version query parameter must not be empty")
    if (serverOriginAndVersion.length == 1) throw CWMLobbyError.CWMError("version query parameter must have at least 2 characters")
    val serverOrigin = serverOriginAndVersion[0]
    // toIntOrNull accepts a sign, so "c-3" parses to -3 and is then rejected by the positive check
    // below.
    val versionNumber = serverOriginAndVersion.substring(1).toIntOrNull()
                        ?: throw CWMLobbyError.CWMError("Failed to convert version number '${serverOriginAndVersion.substring(1)}' to int")
    if (versionNumber <= 0) throw CWMLobbyError.CWMError("Version number must be positive, actual: $versionNumber")
    when (serverOrigin) {
      't' -> {
        if (versionNumber > 1) throw CWMLobbyError.CWMError("TBE link version is too new: $versionNumber")
        val joinData = getTbeJoinData(query)

        // A null prejoin result ends the join quietly, with a log line and no snackbar.
        if (joinData == null) {
          Logger.info("Didn't get client join data, will not continue")
          return
        }
        runCwm(joinData)
      }

      'c' -> {
        if (versionNumber > 1) throw CWMLobbyError.CWMError("CWM link version is too new: $versionNumber")
        val buildNumber = BuildNumber(query.getOrError("build"))
        // The link arrives Base64-encoded inside the query and is decoded into a URI before the
        // launch.
        val joinLink = decodeJoinLink(query.getOrError("joinLink"))
        val joinData = ClientJoinData(
          ToolCounterpart.IntelliJToolCounterpart.create(buildNumber),
          joinLink,
          null
        )
        runCwm(joinData)
      }

      else -> {
        throw CWMLobbyError.CWMError("Unknown server origin prefix $serverOrigin")
      }
    }
  }

  private suspend fun runCwm(clientJoinData: ClientJoinData) {
    uiWindowManager.showWindow()
    val launchFlow = jbClientManager.launch(clientJoinData.version, clientJoinData.joinLink, clientJoinData.token)
    var previousInfo: SnackbarInfo? = null
    try {
      // collectLatest drops work on a stage once a newer stage arrives. The previous snackbar is
      // closed first, so at most one progress snackbar is tracked. Finished maps to null, so after
      // it nothing new is shown.
      launchFlow.collectLatest { stage ->
        previousInfo?.run { snackbarManager.closeSnackbar(this); previousInfo = null }
        val message = when (stage) {
          JBClientManager.JBClientLaunchStage.Downloading -> i18n.value.tr(
            "Downloading JetBrains Client {{version}}",
            "version" to clientJoinData.version.build,
          )

          is JBClientManager.JBClientLaunchStage.Finished -> null

          JBClientManager.JBClientLaunchStage.Starting -> i18n.value.tr(
            "Starting JetBrains Client {{version}}",
            "version" to clientJoinData.version.build,
          )
        }
        message?.let {
          (snackbarManager.cwmClientInstallation(it, clientJoinData.version.build).also {
            previousInfo = it
          }).let {
            snackbarManager.showSnackbar(it)
          }
        }
      }
    }
    finally {
      // the last progress snackbar is closed whether the launch finished or failed
      previousInfo?.let { snackbarManager.closeSnackbar(it) }
    }
  }

  override suspend fun joinCwme(
    baseUrl: String,
    token: OAuthSecureToken,
    sessionId: String,
  ) {
    // When no session comes back for this id, the method logs and returns without opening the
    // window or launching.
    val session = sessionProvider.dumbPrejoin(baseUrl, token, sessionId)
             ?: run {
               Logger.warn("Can't get cwm session for id '$sessionId' from $baseUrl")
               return
             }
    val joinData = session.createCwmeClientJoinData()
    runCwm(joinData)
  }

  /**
   * A missing key becomes a CWMLobbyError, which handle shows to the user as a snackbar.
   */
  private fun Map<String, String>.getOrError(string: String): String =
    this[string] ?: throw CWMLobbyError.CWMError("$string query parameter is missing")


  private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
    // constructing the URI only validates the base URL
    val baseUrl = query.getOrError("baseUrl").trimEnd('/').also { URI(it) }
    val sessionId = query.getOrError("sessionId")
    val session = sessionProvider.prejoin(baseUrl, sessionId) ?: return null
    return session.createCwmeClientJoinData()
  }

  private fun SessionPrejoinResponse.createCwmeClientJoinData(): ClientJoinData {
    val buildNumber = BuildNumber(this@createCwmeClientJoinData.ijClientBuildNumber)
    val joinLink = URI(this@createCwmeClientJoinData.joinLink)
    return ClientJoinData(
      version = ToolCounterpart.IntelliJToolCounterpart.create(buildNumber),
      joinLink = joinLink,
      token = this@createCwmeClientJoinData.joinToken?.value
    )
  }

  private fun decodeJoinLink(joinLink: String): URI {
    return try {
      // The input is read as URL-safe Base64 and decoded as UTF-8 text, then parsed as a URI. Any
      // decoding or syntax failure is wrapped as a CWMError, so handle reports it like the other
      // bad-link cases.
      java.net.URI(Base64.getUrlDecoder().decode(joinLink).decodeToString())
    }
    catch (e: Exception) {
      throw CWMLobbyError.CWMError(e)
    }
  }
}
