package com.jetbrains.toolbox.jbclient.enterprise

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString

import okhttp3.Request

import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.minutes

/**
 * The CodeWithMeSessionProvider to support TBE
 *
 * @param accountManager entry point to Toolbox accounts
 * @param downloadManager entry point to http related downloading stuff
 * @param osIntegrationManager used to open the TBE instance in the browser
 * @param snackbarManager used to show messages to the user
 * @param uiGlobalState used to interact with the Toolbox UI
 */
class EnterpriseCodeWithMeSessionProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val uiGlobalState: UIGlobalState,
) {
    /**
     * Performs the prejoin call to the [baseUrl] with the [sessionId]
     */
    suspend fun prejoin(baseUrl: String, sessionId: String): SessionPrejoinResponse? {

        //check if user is logged in to the enterprise
        val account = getAccountForTbe(baseUrl)
        // Null covers a declined prompt, a login timeout, and a switch away from another instance.
        if (account == null) {
            Logger.info("Didn't get active account data matching the $baseUrl, will not continue")
            return null
        }

        // The same session supplies the coroutine context for the token request and the HTTP
        // client for the prejoin call.
        val downloadSession = downloadManager.createSession()

        // LoginRequiredException means the account gives no access token; the user is asked to log
        // in again, and the method returns null without waiting.
        val prejoinToken = try {
            withContext(downloadSession) {
                accountManager.enterprise.getAccessToken(account)
            }
        } catch (e: LoginRequiredException) {
            //show user that he can log in to the tbe
            joinTbe(baseUrl)

            return null
        }
        // token is not null - user was logged in

        require(account.tbeServerUrl.trimEnd('/') == baseUrl)

        // baseUrl must have no trailing slash: a stored server URL ending in '/' matches it after
        // trimming, and the path is appended as "/api/cwm/<sessionId>".
        val request = Request.Builder()
            .get()
            .url("$baseUrl/api/cwm/$sessionId")
            .header("Authorization", prejoinToken.authorizationHeader)
            .header("Accept", "application/json")
            .build()

        val call = downloadSession.httpClient.newCall(request)
        val response = call.await()

        // The body is read once, before the status check, because it is needed both for decoding
        // and for the debug log.
        val responseBodyText = response.body?.string()
        if (response.isSuccessful) {
            return if(responseBodyText != null) {
                try {
                    lobbyModelClientJsonFormat.decodeFromString<SessionPrejoinResponse>(responseBodyText)
                } catch (e: Throwable) {
                    Logger.debug(e, "Failed to deserialize response body: $responseBodyText")
                    // The raw body goes only to the debug log; the thrown IllegalStateException
                    // carries a generic message.
                    error("Failed to deserialize response body")
                }
            } else {
                throw IllegalArgumentException("Response was successful, but it doesn't contain a body")
            }
        }

        // Any non-success status ends in an IllegalStateException; a redirect only gets a
        // different message.
        if (response.isRedirect) {
            error("Can't handle redirects yet")
        } else {
            error("Non-successful response: ${response.code}")
        }
    }

    /**
     * Gets account information to leverage the details about the session we are trying to join
     */
    private suspend fun getAccountForTbe(baseUrl: String): ToolboxEnterpriseAccount? {
        val activeTbeAccount = accountManager.enterprise.activeAccount.value
        if (activeTbeAccount == null) {
            Logger.info("Joining to the TBE instance $baseUrl")
            //join the TBE instance and wait for the login
            return joinTbeAsync(baseUrl)
        }

        // account is active
        if (activeTbeAccount.tbeServerUrl.trimEnd('/') == baseUrl) {
            //it's the same tbe instance we are trying to join - no need for anything else
            return activeTbeAccount
        }

        //it's a different tbe instance - ask the user if he would like to log out
        val logoutSnackbar = SnackbarInfo(
            title = "Log out from TBE instance",
            subtitle = "You need to log out from current TBE instance to join the new one",
            primaryActionText = "Confirm",
            secondaryActionText = "Cancel",
            actionKey = "tbe logout"
        )

        val logoutDecision = snackbarManager.showSnackbar(logoutSnackbar)
        // Any result other than the primary action, including Cancel, keeps the current account
        // and aborts.
        if (logoutDecision != SnackbarResult.PrimaryAction) {
            Logger.info("User didn't agree to log out from TBE instance, will not continue")
            return null
        }

        //logout and join to the new tbe
        accountManager.enterprise.logout(activeTbeAccount.id)
        // Login finishes later in the browser, so this call returns null and prejoin stops here;
        // prejoin has to run again once the user is logged in.
        joinTbe(baseUrl)

        return null
    }

    /**
     * Asks the user to log in to the [baseUrl] and opens it in the browser if the user agrees.
     * @return boolean which says if we should still wait for user to connect, if false then don't wait
     */
    private suspend fun joinTbe(baseUrl: String): Boolean {
        //show window so user can see the message in the snackbar
        uiGlobalState.showWindow()

        val snackbar = SnackbarInfo(
            title = "Join TBE organization",
            subtitle = "You need to join to the TBE instance to join the Code With Me session",
            primaryActionText = "Confirm",
            secondaryActionText = "Cancel",
            actionKey = "tbe login"
        )

        val snackbarResult = snackbarManager.showSnackbar(snackbar)

        // Only an explicit Confirm opens the browser; any other result means the caller does not
        // wait.
        if (snackbarResult == SnackbarResult.PrimaryAction) {
            //open browser to the tbe instance
            osIntegrationManager.openUrl(baseUrl)

            return true
        } else {
            Logger.info("User didn't agree to log in to the TBE instance")
            return false
        }
    }

    /**
     * [joinTbe] but after it waits for the user to log in
     */
    private suspend fun joinTbeAsync(baseUrl: String): ToolboxEnterpriseAccount? {
        val shouldWait = joinTbe(baseUrl)
        if (!shouldWait) {
            //user didn't agree to log in - no reason to wait
            return null
        }

        val waitTimeout = 10.minutes
        Logger.info("Going to wait for $waitTimeout until user logs in")
        // Waits for the first non-null active account; returns null if none appears within ten
        // minutes.
        return withTimeoutOrNull(10.minutes) {
            accountManager.enterprise.activeAccount.filterNotNull().first()
        }
    }
}
