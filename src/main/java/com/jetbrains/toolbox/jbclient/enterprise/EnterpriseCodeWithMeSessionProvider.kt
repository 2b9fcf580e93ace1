/*
 * Fetches Code With Me session prejoin data from an enterprise (TBE) server over HTTP. prejoin
 * first resolves an active enterprise account for the server URL. When none fits, it uses snackbar
 * prompts to have the user log out or log in, and it may wait up to ten minutes for a login. It
 * then gets an authorization header from that account and calls getSessionPrejoinResponse.
 * dumbPrejoin skips all account handling and uses a header the caller supplies.
 * getSessionPrejoinResponse sends GET baseUrl/api/cwm/sessionId and turns each failing HTTP status
 * into a CWMLobbyError.
 */
package com.jetbrains.toolbox.jbclient.enterprise

import com.jetbrains.codeWithMe.lobby.LobbyModelClientJsonFormat
import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration.Companion.minutes
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseCodeWithMeSessionProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val uiWindowManager: UIWindowManager
) {
    /**
     * Uses a fresh download session and the given authorization header as is, with no account
     * lookup or user prompts, so every error from getSessionPrejoinResponse reaches the caller.
     */
    suspend fun dumbPrejoin(
        baseUrl: String,
        sessionId: String,
        authorization: String
    ): SessionPrejoinResponse {
        val httpSession = downloadManager.createSession()
        return getSessionPrejoinResponse(baseUrl, sessionId, httpSession, authorization)
    }

    /**
     * Returns null when no matching account can be resolved, when a login is only started, or when
     * the server URL does not match. Otherwise it returns the parsed response or throws what
     * getSessionPrejoinResponse throws.
     */
    suspend fun prejoin(
        baseUrl: String,
        sessionId: String
    ): SessionPrejoinResponse? {
        val enterpriseAccount = getAccountForTbe(baseUrl) ?: run {
            Logger.info("Didn't get active account data matching the $baseUrl, will not continue")
            return null
        }

        val downloadSession = downloadManager.createSession()
        // The header is fetched inside the download session's coroutine context. On
        // LoginRequiredException, joinTbe only starts a login without waiting for it, so the
        // caller has to call prejoin again.
        val authorization: String = try {
            withContext(downloadSession) {
                accountManager.enterprise.getAuth(enterpriseAccount.id).header
            }
        } catch (_: LoginRequiredException) {
            joinTbe(baseUrl)
            return null
        }

        // This check is still needed because the account from joinTbeAsync is whichever account
        // becomes active first and is never compared to baseUrl. Only the account URL has its
        // trailing slashes trimmed, so baseUrl must be given without one to match.
        if (enterpriseAccount.tbeServerUrl.trimEnd('/') != baseUrl) {
            Logger.info("Active account server ${enterpriseAccount.tbeServerUrl} doesn't match $baseUrl, will not continue")
            return null
        }
        return getSessionPrejoinResponse(baseUrl, sessionId, downloadSession, authorization)
    }

    private suspend fun getSessionPrejoinResponse(
        baseUrl: String,
        sessionId: String,
        session: DownloadSession,
        authorization: String
    ): SessionPrejoinResponse {
        // The URL is built by plain string concatenation, so baseUrl and sessionId are inserted
        // exactly as given.
        val request = Request.Builder()
            .get()
            .url("$baseUrl/api/cwm/$sessionId")
            .header("Authorization", authorization)
            .header("Accept", "application/json")
            .build()

        val response = session.httpClient.newCall(request).await()
        // The body is read into a string once and then reused, both for decoding a success and for
        // error messages, because the response body can only be consumed once.
        val body = response.body?.string()
        val errorBody = body

        if (response.isSuccessful) {
            // A successful response with no body throws IllegalArgumentException, not a
            // CWMLobbyError.
            require(body != null) {
                "Response was successful, but it doesn't contain a body"
            }

            // Any decoding failure logs the raw body at debug level and is rethrown as CWMError.
            // Callers therefore see a lobby error instead of a serialization exception.
            try {
                return LobbyModelClientJsonFormat.decodeFromString<SessionPrejoinResponse>(body)
            } catch (e: Throwable) {
                Logger.debug(e, "Failed to deserialize response body: $body")
                throw CWMLobbyError.CWMError("Failed to deserialize response body")
            }
        } else if (response.isRedirect) {
            // A 3xx response that reaches this point throws IllegalStateException.
            error("Can't handle redirects yet")
        } else {
            when (response.code) {
                400 -> {
                    // A body that is JSON but not an object gives null, which falls back to "<Bad
                    // request>". A body that is not valid JSON makes parseToJsonElement throw
                    // before MalformedCWMRequest is built.
                    val jsonObject: JsonObject? = body?.let { Json.parseToJsonElement(it) as? JsonObject }
                    throw CWMLobbyError.MalformedCWMRequest(
                        jsonObject?.get("message")?.jsonPrimitive?.content ?: "<Bad request>"
                    )
                }
                401 -> {
                    // The error carries the request URL so the caller knows which endpoint asked
                    // for authentication.
                    val url = request.url.toUrl()
                    throw CWMLobbyError.AuthenticationRequired(url)
                }
                402 -> {
                    val jsonObject: JsonObject? = body?.let { Json.parseToJsonElement(it) as? JsonObject }
                    // The primitive content is parsed as an integer. For example, "5" becomes 5,
                    // while a missing or non-numeric value becomes null.
                    val sessionLimit = jsonObject?.get("sessionsLimit")?.jsonPrimitive?.content?.toIntOrNull()
                    throw CWMLobbyError.SessionsLimitReached(
                        jsonObject?.get("message")?.jsonPrimitive?.content,
                        sessionLimit
                    )
                }
                // Status 403 and status 451 build the same error. Message, reason text and link
                // are each null when the field is missing.
                403, 451 -> {
                    val jsonObject: JsonObject? = body?.let { Json.parseToJsonElement(it) as? JsonObject }
                    val learnMoreLink = jsonObject?.get("learnMoreLink")?.jsonPrimitive?.content
                    val reason = jsonObject?.get("forbiddenReasonText")?.jsonPrimitive?.content
                    throw CWMLobbyError.CodeWithMeUnavailable(
                        jsonObject?.get("message")?.jsonPrimitive?.content,
                        reason,
                        learnMoreLink
                    )
                }
                404 -> {
                    throw CWMLobbyError.SessionNotFound(sessionId)
                }
                500 -> {
                    // The raw body text is passed through without any parsing.
                    throw CWMLobbyError.CWMInternalServerError(errorBody ?: "<Unknown error>")
                }
                else -> {
                    // For example, a 429 response with no body gives "Non-successful response: 429
                    // " with a trailing space.
                    throw CWMLobbyError.CWMError("Non-successful response: ${response.code} ${errorBody ?: ""}")
                }
            }
        }
    }

    /**
     * Returns the active account if it belongs to the given TBE instance.
     * If no account is logged in, suspends until the user logs in to the given instance.
     * If another instance is logged in, offers to log out from it and starts joining the given one.
     *
     * Returns null if the user doesn't want to log out from TBE, doesn't log in in time,
     * or after logging out from another instance.
     */
    private suspend fun getAccountForTbe(tbeServerUrl: String): ToolboxEnterpriseAccount? {
        // Reads a single snapshot of the active account. Later changes are only seen through
        // joinTbeAsync.
        val account = accountManager.enterprise.activeAccount.value
        if (account == null) { // No logged in account, go log in
            Logger.info("Joining to the TBE instance $tbeServerUrl")
            // The account this returns is not checked against tbeServerUrl here; prejoin performs
            // that comparison.
            return joinTbeAsync(tbeServerUrl)
        }

        if (account.tbeServerUrl.trimEnd('/') == tbeServerUrl) {
            return account
        }

        // showSnackbar suspends until the user answers. Only the primary "Confirm" action leads to
        // a logout; any other result takes the else branch.
        if (snackbarManager.showSnackbar(
                SnackbarInfo(
                    header = "Log out from TBE instance",
                    body = "You need to log out from current TBE instance to join the new one",
                    actionLabel = "Confirm",
                    dismissLabel = "Cancel",
                    id = "tbe logout",
                )
            ) == SnackbarResult.PrimaryAction
        ) {
            // After the logout, a login to the new instance is only started. The method returns
            // null, so the join must be retried once the login is done.
            accountManager.enterprise.logout(account.id)
            joinTbe(tbeServerUrl)
            return null
        } else {
            Logger.info("User didn't agree to log out from TBE instance, will not continue")
            return null
        }
    }

    /**
     * Shows a message to the user and initiates a login flow.
     * Does NOT wait for the login flow to complete
     *
     * @return true if signing to the given TBE instance has been initiated.
     */
    private suspend fun joinTbe(tbeServerUrl: String): Boolean {
        uiWindowManager.showWindow()

        if (snackbarManager.showSnackbar(
                SnackbarInfo(
                    header = "Join TBE organization",
                    body = "You need to join to the TBE instance to join the Code With Me session",
                    actionLabel = "Confirm",
                    dismissLabel = "Cancel",
                    id = "tbe login",
                )
            ) == SnackbarResult.PrimaryAction
        ) {
            // The login flow starts by opening the server URL through the OS integration. Its
            // completion only shows up later as a change of
            // accountManager.enterprise.activeAccount.
            osIntegrationManager.openUrl(tbeServerUrl)
            return true
        }
        Logger.info("User didn't agree to log in to the TBE instance")
        return false
    }

    /**
     * Returns null if the user doesn't want to join TBE or doesn't log in within the timeout
     */
    private suspend fun joinTbeAsync(tbeServerUrl: String): ToolboxEnterpriseAccount? = joinTbe(tbeServerUrl).takeIf { it }?.let {
        val timeoutDuration = 10.minutes
        Logger.info("Going to wait for $timeoutDuration until user logs in")
        withTimeoutOrNull(timeoutDuration) {
            accountManager.enterprise.activeAccount.firstNotNull()
        }
    }
}
