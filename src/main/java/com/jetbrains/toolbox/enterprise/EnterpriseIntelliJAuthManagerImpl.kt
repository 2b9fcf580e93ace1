/*
 * Answers an IDE's request for a Toolbox Enterprise access token and sends the result back to that
 * IDE. handleCommand first checks the request's token against the tokens read from each installed
 * tool's default vmoptions. For a matching request, grabEnterpriseToken gets a token from the
 * enterprise account provider, and deliverResponse POSTs it as JSON to the request's callback URL.
 * grabEnterpriseToken turns known failures into typed Error responses, so a matched request is
 * answered with either Success or Error.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.allHeadersFrom
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Keeps no mutable state of its own; every call reads the current config, tool model and active
 * account afresh.
 */
class EnterpriseIntelliJAuthManagerImpl(
    private val toolManager: ToolManager,
    private val accountManager: AccountManager,
    private val config: EnterpriseConfigManager,
    private val downloadManager: DownloadManager,
    private val intelliJLocalAddressInfoProvider: IntelliJLocalAddressInfoProvider,
    private val customHeaderContributors: List<CustomHeaderContributor>
) : EnterpriseIntelliJAuthManager {
    /**
     * Only encoding is done here, so ignoreUnknownKeys and isLenient, which affect decoding, have
     * no effect on what is sent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // Only encoding is done here, so these options shape the JSON sent to the IDE;
        // encodeDefaults writes fields that still hold their default values.
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Returns nothing to the caller; the outcome reaches the IDE only through the callback POST in
     * deliverResponse.
     */
    override suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest): Unit =
        withContext(Dispatchers.Default + CoroutineName("EnterpriseIdeAuthManager")) {
            handleCommandImpl(request)
        }

    private suspend fun handleCommandImpl(request: EnterpriseIntelliJAuthRequest) {
        // Requests whose token matches no local IDE are dropped without any reply to the callback
        // URL.
        if (!isTokenRequestValid(request)) return
        // requireNew is passed unchanged to provider.getAuth.
        val response = grabEnterpriseToken(request.requireNew)
        deliverResponse(request, response)
    }

    private suspend fun isTokenRequestValid(request: EnterpriseIntelliJAuthRequest): Boolean {
        // Reads one snapshot of the tool model. Entries that do not convert to a tool instance, or
        // whose default vmoptions yield no address info, are skipped.
        toolManager.model.value.forEach { (_, tInstance) ->
            tInstance.toToolInstanceOrNull()?.let { toolInstance ->
                intelliJLocalAddressInfoProvider.fromDefaultVmoptions(toolInstance)?.let { info ->
                    if (request.token == info.token) {
                        Logger.debug("Enterprise auth request is matched to $toolInstance")
                        // This return exits isTokenRequestValid, not just the lambda, so the first
                        // matching tool instance wins.
                        return true
                    }
                }
            }
        }
        Logger.debug("Failed to resolve local IDE with token: ${request.token}")
        return false
    }

    /**
     * Public and callable without a validated request; it never throws for ordinary failures,
     * except that cancellation is rethrown.
     */
    override suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse {
        try {
            // error() throws IllegalStateException, which only the Throwable branch catches, so
            // the reply is OTHER_ERROR.
            if (config.config.value == null) {
                error("No active Enterprise organization is available.")
            }
            val provider = accountManager.enterprise
            // A null here means either the 30 s timeout elapsed or the provider returned no
            // account; both are reported as LOGIN_REQUIRED.
            val account = withTimeoutOrNull(30.seconds) { provider.activeAccount.firstNotNull() }
            if (account == null) {
                throw LoginRequiredException("No active Enterprise Account.")
            }
            // getAuth runs with a freshly created download session added to the coroutine context.
            val token = withContext(downloadManager.createSession()) {
                provider.getAuth(account.id, requireNew)
            }
            // removePrefix strips only an exact leading "Bearer ": "Bearer abc" becomes "abc", and
            // a header without that prefix is passed on unchanged.
            return EnterpriseIntelliJAuthResponse.Success(
                accessToken = token.header.removePrefix("Bearer "),
                expiresAt = token.expiresAt,
                additionalHeaders = customHeaderContributors.allHeadersFrom()
            )
        } catch (t: LoginRequiredException) {
            Logger.warn(t, "Failed to get Toolbox Enterprise access token. Login Required.")
            return EnterpriseIntelliJAuthResponse.Error(
                error = EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED,
                message = "Failed to get Toolbox Enterprise access token. ${t.message}"
            )
        } catch (e: NetworkConnectivityException) {
            Logger.warn(e, "Failed to get Toolbox Enterprise access token. Network error.")
            return EnterpriseIntelliJAuthResponse.Error(
                error = EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR,
                message = "Failed to get Toolbox Enterprise access token. ${e.message}"
            )
        } catch (t: Throwable) {
            // Without this rethrow, cancelling the caller's coroutine would be swallowed and
            // turned into an OTHER_ERROR reply.
            if (t is CancellationException) throw t
            Logger.warn(t, "Failed to get Toolbox Enterprise access token.")
            return EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR,
                message = "Failed to get Toolbox Enterprise access token. ${t.message}"
            )
        }
    }

    private suspend fun deliverResponse(
        req: EnterpriseIntelliJAuthRequest,
        resData: EnterpriseIntelliJAuthResponse
    ) {
        // Delivery failures are only logged and never rethrown, so handleCommand completes
        // normally even if the IDE is unreachable.
        try {
            // callbackToken is sent verbatim as the Authorization header. Connection: close asks
            // the server not to keep the connection open after this single reply.
            val request = Request.Builder()
                .post(
                    json.encodeToString(
                        EnterpriseIntelliJAuthResponse.serializer(),
                        resData
                    ).toRequestBody("application/json".toMediaType())
                )
                .url(req.callbackUrl)
                .header("User-Agent", Build.userAgent)
                .header("Authorization", req.callbackToken)
                .header("Connection", "close")
                .build()

            // Each delivery builds its request on a new session's HTTP client.
            val client = downloadManager.createSession().httpClient
            // use closes the response even when the status is not successful.
            client.newCall(request).await().use { response ->
                if (response.isSuccessful) {
                    Logger.info("Delivered enterprise token to the IDE")
                } else {
                    // The error body is read in full as text and closed inside the log message; a
                    // null body logs as "null".
                    Logger.info("Failed to deliver Enterprise token to ${request.url}. IDE response ${response.code} with message: ${response.body?.use { body -> body.charStream().use { it.readText() } }}")
                }
            }
        } catch (t: Throwable) {
            // Only the exception message is logged, without the stack trace.
            Logger.warn("Failed to deliver Enterprise token {}", t.message)
        }
    }
}
