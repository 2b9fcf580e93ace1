/*
 * Runs a browser login for each pending login request. A random verifier and its hashed challenge
 * are created, and a local HTTP endpoint waits for the redirect that carries an authorization
 * code. The code and the verifier are then exchanged for a token, which is read from a response
 * header. On success a new remote server entry replaces the request; any failure is logged and
 * marks the request as errored.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.integration.UrlHandler

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder

import kotlin.io.encoding.Base64
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

public fun CoroutineScope.handleRemoteServerLoginRequests(urlHandler: UrlHandler) : Job = launch {
  each(LoginRequest).launchOnEach {
    try {
      handleLoginRequest(it, urlHandler)
    }
    catch (t: Throwable) {
      // Rethrows if this coroutine was cancelled, so cancellation is not logged or recorded as a
      // login error.
      currentCoroutineContext().ensureActive()
      Logger.error(t)
      change { it.markError() }
    }
  }
}

private suspend fun handleLoginRequest(loginRequest: LoginRequest, urlHandler: UrlHandler) {
  val serverId = loginRequest.serverId
  // Any other server id throws here and ends in the caller's error path.
  check(serverId == "github") { "Server '$serverId' is not supported yet" }
  val authHost = "https://account.jetbrains.com"
  val pathOnJbaHost = "/oauth/intellij"
  val authUrl = "$authHost/$serverId$pathOnJbaHost/authorize"
  val tokenUrl = "$authHost/$serverId$pathOnJbaHost/access_token"
  val codeVerifier = withContext(Dispatchers.IO) { Uuid.random().toString() }
  // The challenge is the Base64 of the SHA-256 of the verifier's bytes; the verifier itself goes
  // only to the token endpoint.
  val codeChallenge = Base64.Default.encode(sha256(codeVerifier.toByteArray()))
  val localServerEndpoint = "/authorization_code"
  // The local server receives the authorization code redirect; the browser is sent to the auth page
  val response = withLocalServer(localServerEndpoint) { localPort ->
    val callbackUrl = URLBuilder("http://localhost:$localPort$localServerEndpoint")
    callbackUrl.parameters.append("server_id", serverId)
    val fullAuthUrl = URLBuilder(authUrl)
    fullAuthUrl.parameters.append("code_challenge", codeChallenge)
    fullAuthUrl.parameters.append("callback_url", callbackUrl.buildString())
    urlHandler.openUrl(fullAuthUrl.buildString())
  }
  // Throws unless the redirect carried exactly one code value.
  val code = checkNotNull(response["code"]).single()

  // The client is closed after its one request, and a missing X-OAuth-Token header ends the login
  // with an error.
  val oAuthToken = HttpClient(CIO).use { httpClient ->
    httpClient.prepareRequest {
      method = HttpMethod.Post
      url(tokenUrl)
      url.parameters.apply {
        append("code", code)
        append("code_verifier", codeVerifier)
      }
    }.execute().headers["X-OAuth-Token"]
  } ?: error("Token response carried no OAuth token")

  val authTokenId = withContext(Dispatchers.IO) { Uuid.random() }
  change {
    UserMcpServer.newRemoteServer(loginRequest.title, loginRequest.template, authTokenId, oAuthToken)
    loginRequest.delete()
  }
}
