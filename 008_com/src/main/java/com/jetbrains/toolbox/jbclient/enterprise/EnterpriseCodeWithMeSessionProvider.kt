package com.jetbrains.toolbox.jbclient.enterprise

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.codeWithMe.lobby.getLobbyModelClientJsonFormat
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseCodeWithMeSessionProvider(
  private val accountManager: AccountManager,
  private val downloadManager: DownloadManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val snackbarManager: SnackbarManager,
  private val uiGlobalState: UIGlobalState,
) {
  suspend fun prejoin(baseUrl: String, sessionId: String): SessionPrejoinResponse? {
    val matchingAccount = getAccountForTbe(baseUrl) ?: run {
      Logger.info("Didn't get active account data matching the $baseUrl, will not continue")
      return null
    }

    // An expired login only opens the join prompt; prejoin returns null without retrying.
    val activeAccountToken = try {
      accountManager.enterprise.getToken(matchingAccount.id)
    } catch (ex: LoginRequiredException) {
      joinTbe(baseUrl)
      return null
    }

    val session = downloadManager.createSession()

    val tbeServerUrl = matchingAccount.tbeServerUrl.trimEnd('/')
    // The account URL is trimmed but baseUrl is not, so a baseUrl ending in '/' fails this check
    // and prejoin returns null.
    if (tbeServerUrl != baseUrl) {
      Logger.info("Active account server $tbeServerUrl doesn't match $baseUrl, will not continue")
      return null
    }

    val request = Request.Builder().get().url("$baseUrl/api/cwm/$sessionId")
      .header("Authorization", activeAccountToken.authorizationHeader).header("Accept", "application/json").build()

    val call = session.httpClient.newCall(request)

    // Perform the request and await the response
    val response = call.await()
    // Reads the body once, before the status checks, so the deserialization failure can log it.
    val responseBody = response.body?.string()
    // Only the account steps return null; every HTTP outcome other than a decodable 2xx body
    // throws.
    return if (response.isSuccessful) {
      return if (responseBody != null) {
        try {
          getLobbyModelClientJsonFormat().decodeFromString<SessionPrejoinResponse>(responseBody)
        } catch (t: Throwable) {
          // The raw body goes only to the debug log; the thrown message leaves it out.
          Logger.debug(t, "Failed to deserialize response body: $responseBody")
          throw IllegalStateException("Failed to deserialize response body")
        }
      } else {
        throw IllegalArgumentException("Response was successful, but it doesn't contain a body")
      }
    } else if (response.isRedirect) {
      throw IllegalStateException("Can't handle redirects yet")
    } else {
      throw IllegalStateException("Non-successful response: ${response.code}")
    }
  }

  private suspend fun getAccountForTbe(baseUrl: String): ToolboxEnterpriseAccount? {
    val activeAccount = accountManager.enterprise.activeAccount.value
    if (activeAccount == null) {
      Logger.info("Joining to the TBE instance $baseUrl")
      return joinTbeAsync(baseUrl)
    }

    val tbeServerUrl = activeAccount.tbeServerUrl.trimEnd('/')
    if (tbeServerUrl == baseUrl) {
      return activeAccount
    }

    val confirmStartSnackbarResult = snackbarManager.showSnackbar(
      SnackbarInfo(
        title = "Log out from TBE instance",
        message = "You need to log out from current TBE instance to join the new one",
        actionTitle = "Confirm",
        secondaryActionTitle = "Cancel",
        id = "tbe logout",
      )
    )
    if (confirmStartSnackbarResult != SnackbarResult.PrimaryAction) {
      Logger.info("User didn't agree to log out from TBE instance, will not continue")
      return null
    }

    // After logout, joinTbe only opens the page and does not wait for a new login, so this call
    // yields null.
    accountManager.enterprise.logout(activeAccount.id)

    joinTbe(baseUrl)
    return null
  }

  /**
   * Asks the user to join the specified TBE organization and opens its page if they agree.
   *
   * @param baseUrl The base URL of the TBE organization to join.
   * @return `true` if the user confirmed and the TBE page was opened, `false` otherwise.
   */
  private suspend fun joinTbe(baseUrl: String): Boolean {
    // Brings the window forward so the user sees the snackbar.
    uiGlobalState.showWindow()
    val confirmStartSnackbarResult = snackbarManager.showSnackbar(
      SnackbarInfo(
        title = "Join TBE organization",
        message = "You need to join to the TBE instance to join the Code With Me session",
        actionTitle = "Confirm",
        secondaryActionTitle = "Cancel",
        id = "tbe login",
      )
    )
    return if (confirmStartSnackbarResult == SnackbarResult.PrimaryAction) {
      osIntegrationManager.openUrl(baseUrl)
      true
    } else {
      Logger.info("User didn't agree to log in to the TBE instance")
      false
    }
  }

  /**
   * Asynchronously joins the specified TBE organization.
   *
   * This function initiates the join process using the `joinTbe` function. If the join operation is
   * initiated successfully, it waits for the user to log in and returns the corresponding `ToolboxEnterpriseAccount`.
   * It includes a timeout to prevent indefinite waiting.
   *
   * @param baseUrl The base URL of the TBE organization to join.
   * @return The `ToolboxEnterpriseAccount` associated with the join operation, or `null` if the join fails or times out.
   */
  private suspend fun joinTbeAsync(baseUrl: String): ToolboxEnterpriseAccount? {
    val joinStarted = joinTbe(baseUrl)
    if (!joinStarted) return null
    val timeOut = 10.minutes
    Logger.info("Going to wait for $timeOut until user logs in")
    // Returns the first non-null active account whatever its server, or null after ten minutes;
    // prejoin rejects a mismatched server.
    return withTimeoutOrNull(timeOut) {
      accountManager.enterprise.activeAccount.filterNotNull().first()
    }
  }

}
