package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.toolbox.platform.keychain.randomUuid
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.xgate.XGateAuthService

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.withEntities

import io.ktor.http.Url

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Handles login flows triggered by [RemoteServerRequest] entries.
 */
fun CoroutineScope.handleRemoteServerRequests(
  oAuthAuthService: OAuthAuthService,
  xGateAuthService: XGateAuthService,
): Job = launch {
  // Each request entity gets its own login handler coroutine.
  RemoteServerRequest.each().launchOnEach { request: RemoteServerRequest ->
    handleRemoteServerLoginRequest(oAuthAuthService, xGateAuthService, request)
  }
}

/**
 * Executes the login flow for a single [request]: uses its access token if present,
 * otherwise performs OAuth (falling back to XGate for proxy-enabled templates) and
 * marks the request as failed when no login succeeds.
 */
private suspend fun handleRemoteServerLoginRequest(
  oAuthAuthService: OAuthAuthService,
  xGateAuthService: XGateAuthService,
  request: RemoteServerRequest,
) {
  request.accessToken?.let {
    val tokenSecretId = randomUuid()
    change {
      UserMcpServer.newRemote(request.templateId, request.title,
        RemoteServerAuthConfig.newAccessToken(
          StringSecret.new(tokenSecretId, it)
        )
      )
      delete(request)
    }
    return
  }

  val oAuthThrowable = try {
    oAuthLogin(oAuthAuthService, request)
    return
  } catch (t: Throwable) {
    t
  }
  // The catch above also traps CancellationException, so this rethrows it when the coroutine was
  // cancelled instead of trying XGate or marking the request failed.
  currentCoroutineContext().ensureActive()

  // XGate is only tried when the template enables the proxy. Otherwise the OAuth failure is
  // reported alone.
  val xGateThrowable = if (request.templateConfig.xGateProxy) {
    try {
      xGateLogin(xGateAuthService, request)
      return
    } catch (t: Throwable) {
      // A cancelled XGate attempt rethrows here rather than being logged as a login failure.
      currentCoroutineContext().ensureActive()
      t
    }
  } else {
    null
  }

  val throwable = if (xGateThrowable != null) {
    // The XGate failure is reported first, with the OAuth failure attached so both causes show up
    // in the log.
    xGateThrowable.addSuppressed(oAuthThrowable)
    xGateThrowable
  } else {
    oAuthThrowable
  }

  Logger.error(throwable, "Failed to login to remote server")
  change {
    request.markError()
  }
}

/**
 * Runs the OAuth flow for the remote server [request], creates the resulting
 * remote server and removes the request.
 */
private suspend fun oAuthLogin(oAuthAuthService: OAuthAuthService, request: RemoteServerRequest) {
  val serverUrl = Url(request.templateConfig.url)
  val authorization = oAuthAuthService.authorize(serverUrl)
  withEntities(authorization) {
    change {
      UserMcpServer.newRemote(request.templateId, request.title, RemoteServerAuthConfig.newOAuth(authorization))
      // The server is created and the request deleted in the same change, so they take effect
      // together.
      delete(request)
    }
  }
}

/**
 * Runs the XGate proxy flow for the remote server [request], creates the resulting
 * remote server and removes the request.
 */
private suspend fun xGateLogin(xGateAuthService: XGateAuthService, request: RemoteServerRequest) {
  val authToken = xGateAuthService.authenticate(request.templateId)
  val authTokenId = randomUuid()
  change {
    UserMcpServer.newRemote(request.templateId, request.title, RemoteServerAuthConfig.newAccessToken(
      StringSecret.new(authTokenId, authToken)
    ))
    delete(request)
  }
}
