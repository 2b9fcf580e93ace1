/*
 * Runs an OAuth authorization-code exchange using a code verifier and its derived challenge. It
 * opens an authorize URL through the URL handler, waits on the callback protocol handler for the
 * returned code, then posts the code and verifier to the access-token endpoint and reads the token
 * from the JSON reply. The base URL comes from settings, with a fixed default.
 */
package com.jetbrains.toolbox.platform.xgate.impl

import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.oauth.oauthCodeChallenge
import com.jetbrains.toolbox.platform.oauth.oauthCodeVerifier
import com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler
import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import com.jetbrains.toolbox.settings.SettingsManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class XGateAuthServiceImpl(
    private val settingManager: SettingsManager,
    private val httpClient: HttpClient,
    private val callbackHandler: CallbackProtocolHandler,
    private val urlHandler: UrlHandler,
) : XGateAuthService {

    /**
     * Settings are read on every call, so a changed authServiceUrl applies to the next
     * authentication.
     */
    private fun getServiceUrlString() = settingManager.settings.value.internal.authServiceUrl
        ?: "https://auth-service.example/services/oauth"

    override fun getServiceUrl() = Url(getServiceUrlString())

    /**
     * Authenticate a user via the given service id and return the access token.
     * @param serviceId the id of the service to authenticate.
     * @return the access token.
     */
    @Suppress("SpellCheckingInspection")
    override suspend fun authenticate(serviceId: String): String {
        // Resolved once per call so both endpoints share one base even if settings change
        // mid-flow.
        val serviceUrl = getServiceUrl()
        // The verifier stays local until the token request; only its challenge goes into the
        // browser URL.
        val codeVerifier = oauthCodeVerifier()

        val codeChallenge = oauthCodeChallenge(codeVerifier)

        val authBuilder = URLBuilder("$serviceUrl/authorize")
        authBuilder.parameters.append("service_id", serviceId)
        authBuilder.parameters.append("code_challenge", codeChallenge)
        // The browser is opened inside the block given to awaitCallback, which returns the
        // parameters of the authorization/code callback.
        val authorizationResult = callbackHandler.awaitCallback("authorization/code") {
            urlHandler.openUrl(authBuilder.buildString())
        }
        // A callback without a code parameter makes !! throw, ending authentication.
        val authorizationCode = authorizationResult["code"]!!
        val accessTokenUrlBuilder = URLBuilder("$serviceUrl/access_token")
        accessTokenUrlBuilder.parameters["code"] = authorizationCode
        accessTokenUrlBuilder.parameters["code_verifier"] = codeVerifier
        val accessTokenUrl = accessTokenUrlBuilder.build()
        val accessTokenResponse = httpClient.post(accessTokenUrl)
        val accessTokenResult = accessTokenResponse.body<JsonObject>()
        // Throws if access_token is absent; content yields the string without JSON quotes.
        return accessTokenResult["access_token"]!!.jsonPrimitive.content
    }
}
