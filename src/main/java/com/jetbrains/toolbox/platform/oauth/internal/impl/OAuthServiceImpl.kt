/*
 * Obtains an OAuth authorization for a protected resource URL. It fetches the resource's
 * protected-resource metadata, then tries each listed authorization server in order. For each
 * server it registers a dynamic client, runs the authorization flow through the shared callback,
 * and records the token within a kernel change. If no metadata is returned, the resource URL
 * without its path becomes the only server. If every listed server fails, their errors are
 * combined into one exception.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.client.OAuthCallback
import com.jetbrains.toolbox.platform.oauth.client.oAuthAuthorize
import com.jetbrains.toolbox.platform.oauth.client.oAuthProtectedResourceMetadata
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class OAuthServiceImpl(
  private val httpClient: HttpClient,
  private val oAuthCallback: OAuthCallback,
) : OAuthAuthService {

  override suspend fun authorize(protectedResource: Url): OAuthAuthorization {
    val protectedResourceResponse = httpClient.oAuthProtectedResourceMetadata(protectedResource)
    // Without metadata there is a single fallback attempt, so its error propagates directly rather
    // than being collected.
    if (protectedResourceResponse == null) {
      val urlWithoutPath = removePath(protectedResource)
      Logger.debug { "Can't discover auth servers for '$protectedResource', assuming '$urlWithoutPath' as auth server" }
      return tryAuth(protectedResource, urlWithoutPath)
    }

    val authServers = protectedResourceResponse.authorizationServers
    if (authServers.isNullOrEmpty()) {
      throw OAuthException("No auth servers for '$protectedResource'")
    }

    val failures = mutableListOf<Throwable>()
    for (authServerString in authServers) {
      Logger.debug { "Authorizing '$protectedResource' at '$authServerString'" }
      val authServer = Url(authServerString)
      try {
        val authorization = tryAuth(protectedResource, authServer)
        Logger.debug { "Authorized '$protectedResource' at '$authServerString'" }
        return authorization
      }
      catch (t: Throwable) {
        // Throws if the coroutine was cancelled, so cancellation ends the loop instead of being
        // recorded as a server failure.
        currentCoroutineContext().ensureActive()
        failures.add(t)
      }
    }
    if (failures.isNotEmpty()) {
      // The first failure is thrown with the later ones attached as suppressed. For example, three
      // failing servers give the first server's exception with two suppressed.
      throw failures.reduce { acc, t ->
        acc.addSuppressed(t)
        return@reduce acc
      }
    }
    // Never reached, because the server list is non-empty and each server either returns or adds a
    // failure.
    error("unreachable")
  }

  private suspend fun tryAuth(
    protectedResource: Url,
    authServer: Url,
  ): OAuthAuthorization {
    val dynamicClient = OAuthDynamicClient.oAuthDynamicClientRegistration(authServer, oAuthCallback.url)
    val serverMetadata = dynamicClient.serverMetadata

    val clientInformation = dynamicClient.awaitClientInformation()
    val token = httpClient.oAuthAuthorize(
      serverMetadata = serverMetadata,
      clientInformation = clientInformation,
      callback = oAuthCallback,
    )

    // The secret and the authorization that references it are created within the same change
    // block.
    return change {
      val secret = OAuthAccessTokenSecret.new(protectedResource, token)
      return@change OAuthAuthorization.new(protectedResource, dynamicClient, secret)
    }
  }

  private fun removePath(url: Url): Url {
    val builder = URLBuilder(url)
    builder.path()
    return builder.build()
  }
}
