/*
 * Turns request entities that the UI writes into stored MCP configuration. Each handler feeds its
 * query into launchOnEach, so every request gets its own coroutine. A stdio request becomes a
 * custom stdio server. An auth request gives its server an unsecured, access-token or OAuth
 * config. The result is stored in the same change that deletes the request, so a request is never
 * left behind once its result exists. A failed auth request keeps an error instead, and the
 * handler returns early for any request that carries one.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.withEntities
import io.ktor.http.Url
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Turns each [CustomStdioServerRequest] of the UI into a custom stdio server and deletes the
 * request. Secret argument values go to the keychain; the server keeps only their ids.
 */
fun CoroutineScope.handleCustomStdioServerRequests(): Job = launch {
  CustomStdioServerRequest.each().launchOnEach { request ->
    change {
      UserMcpServer.newCustomStdio(
        title = request.title,
        serverConfig = UserMcpServerConfig.StdioConfig(
          workingDirectory = request.workingDirectory,
          command = request.command,
          args = request.arguments.map { it.toUserArgument() },
          env = request.env.mapValues { (_, value) -> value.toUserArgument() },
        ),
      )
      request.delete()
    }
  }
}

/**
 * Needs a ChangeScope because a secret value creates a StringSecret entity while it is converted.
 */
context(_: ChangeScope)
private fun UserArgumentRequest.toUserArgument(): UserMcpConfigArgument = when (this) {
  is UserArgumentRequest.ProjectPathArgumentRequest -> UserMcpConfigArgument.ProjectPathArgument(suffix)
  is UserArgumentRequest.ValueArgumentRequest -> if (isSecret) {
    // A fresh random id for each secret, so two secrets with equal text still get separate
    // keychain entries.
    val secretId = Uuid.random()
    StringSecret.newStringSecret(secretId, value)
    UserMcpConfigArgument.KeychainSecretArgument(secretId)
  }
  else {
    UserMcpConfigArgument.ValueArgument(value)
  }
}

/**
 * Gives each remote server the authorization its [RemoteServerAuthRequest] asks for, then deletes
 * the request; a failure stays on the request as its error.
 */
fun CoroutineScope.handleRemoteServerAuthRequests(oAuthAuthService: OAuthAuthService): Job = launch {
  RemoteServerAuthRequest.each().launchOnEach { request ->
    // A failed request waits for the user to retry or cancel it.
    if (request.error != null) return@launchOnEach
    try {
      handleRemoteServerAuthRequest(oAuthAuthService, request)
    }
    catch (t: Throwable) {
      // Rethrows when the coroutine was cancelled, so a cancellation is not recorded as an
      // authorization error.
      currentCoroutineContext().ensureActive()
      Logger.warn(t) { "Failed to authorize MCP server '${request.userServer.title}'" }
      // Falls back from the localized message to the plain message to the stack trace, so
      // markError always gets a non-null text.
      val message = t.localizedMessage ?: t.message ?: t.stackTraceToString()
      change { request.markError(message) }
    }
  }
}

private suspend fun handleRemoteServerAuthRequest(oAuthAuthService: OAuthAuthService, request: RemoteServerAuthRequest) {
  val userServer = request.userServer
  when (val auth = request.auth) {
    RemoteServerRequestedAuth.Unsecured -> change {
      userServer.setRemoteServerAuthConfig(RemoteServerAuthConfig.newUnsecured())
      request.delete()
    }

    is RemoteServerRequestedAuth.AccessToken -> change {
      // The token is kept as a StringSecret under a random id, and the auth config refers to that
      // secret rather than holding the text.
      val secret = StringSecret.newStringSecret(Uuid.random(), auth.accessToken)
      userServer.setRemoteServerAuthConfig(RemoteServerAuthConfig.newAccessToken(secret))
      request.delete()
    }

    RemoteServerRequestedAuth.OAuth -> {
      // Runs outside any change because it suspends. remoteUrl throws for a stdio server or a
      // missing remote template, and that exception reaches the catch above and becomes the
      // request's error.
      val authorization = oAuthAuthService.authorize(Url(userServer.remoteUrl()))
      withEntities(authorization) {
        change {
          userServer.setRemoteServerAuthConfig(RemoteServerAuthConfig.newOAuth(authorization))
          request.delete()
        }
      }
    }
  }
}

/**
 * The URL of a remote server: its own, or its template's.
 */
private fun UserMcpServer.remoteUrl(): String = when (val config = serverConfig) {
  is UserMcpServerConfig.RemoteConfig -> config.url
  is UserMcpServerConfig.RemoteTemplateConfig -> (findTemplate()?.config as? McpServerTemplateConfig.Remote)?.url
    ?: error("No remote template for MCP server '$title'")
  is UserMcpServerConfig.StdioConfig, is UserMcpServerConfig.StdioTemplateConfig -> error("MCP server '$title' is not a remote server")
}
