/*
 * Registers OAuth dynamic clients. A coroutine matches every OAuthDynamicClient entity whose
 * failure and registration are both null and launches a handler for each match. Each handler
 * fetches the authorization server metadata, reads its registration endpoint and posts client
 * metadata built from the client's callback URL. It then records either the registration or a
 * failure reason inside a change block, after which the entity no longer matches the filter.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.platform.oauth.client.oAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.client.oAuthRegisterDynamicClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthClientMetadata

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

import io.ktor.client.HttpClient
import io.ktor.http.Url

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Completes OAuth dynamic client registration for every dynamic client
 * that has neither been registered nor failed yet.
 */
fun CoroutineScope.handleOAuthDynamicClients(
  httpClient: HttpClient,
) = launch {
  // Both fields must be null, so a client that is already registered or marked failed is never
  // retried here.
  val incompleteDynamicClients = OAuthDynamicClient.each().filter { it.failure == null && it.registration == null }
  incompleteDynamicClients.launchOnEach { client -> handleOAuthDynamicClient(httpClient, client) }
}

/**
 * Turns any exception thrown during registration into an ERROR failure on the client.
 */
private suspend fun handleOAuthDynamicClient(
  httpClient: HttpClient,
  client: OAuthDynamicClient,
) {
  val authServer = client.authServer
  try {
    registerOAuthDynamicClient(httpClient, client)
  }
  catch (t: Throwable) {
    // If the coroutine was cancelled, this rethrows the cancellation, so shutdown is neither
    // logged nor recorded as a failure.
    currentCoroutineContext().ensureActive()
    Logger.warn(t) { "Failed to register dynamic client for $authServer" }
    change { client.markFailed(OAuthDynamicClientFailure.ERROR) }
  }
}

/**
 * Missing metadata and a missing registration endpoint are recorded as distinct failure reasons.
 * HTTP or parsing errors propagate to the caller instead.
 */
private suspend fun registerOAuthDynamicClient(
  httpClient: HttpClient,
  client: OAuthDynamicClient,
) {
  val authServer = client.authServer
  Logger.info { "Registering dynamic client for $authServer" }

  val serverMetadata = httpClient.oAuthAuthorizationServerMetadata(authServer)
    ?: return change { client.markFailed(OAuthDynamicClientFailure.NO_SERVER_METADATA) }

  val registrationEndpoint = serverMetadata.registrationEndpoint
    ?: return change { client.markFailed(OAuthDynamicClientFailure.NO_REGISTRATION_ENDPOINT_IN_METADATA) }

  val clientInformation = httpClient.oAuthRegisterDynamicClient(
    registrationEndpoint = Url(registrationEndpoint),
    request = dynamicClientRequest(client.callback),
  )

  // Creating the secret and marking the client registered share one change block, so both are
  // written together.
  change {
    val clientInformationSecret = OAuthDynamicClientInformationSecret.new(authServer, clientInformation)
    client.markRegistered(serverMetadata, clientInformationSecret)
  }
}

/**
 * Client metadata sent to the registration endpoint; parameters not given here keep their defaults.
 */
private fun dynamicClientRequest(callbackUrl: Url): OAuthClientMetadata = OAuthClientMetadata(
  /**
   * Redirect URIs, pointing to the local callback.
   */
  redirectUriStrings = listOf(callbackUrl.toString()),

  clientName = "Sample Vendor",

  clientUri = "https://vendor.example",

  logoUri = "https://resources.vendor.example/logos/app_icon.png",

  /**
   * Support contact.
   */
  contacts = listOf("https://support.vendor.example"),

  softwareIdentifier = "Sample Client",

  /**
   * Version of the registering application.
   */
  softwareVersion = "3.0.0.59313",
)
