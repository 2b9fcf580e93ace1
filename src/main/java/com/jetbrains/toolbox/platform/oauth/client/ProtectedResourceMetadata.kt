/*
 * Fetches OAuth protected-resource metadata for a resource URL from the well-known endpoint
 * derived from it. On any non-200 status, it retries at the host root with the resource's path
 * dropped. The first 200 body is decoded into OAuthProtectedResourceMetadata, and null means both
 * requests failed.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.protocol.OAuthProtectedResourceMetadata
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path
import io.ktor.http.takeFrom
import org.tinylog.kotlin.Logger

suspend fun HttpClient.oAuthProtectedResourceMetadata(resource: Url): OAuthProtectedResourceMetadata? {
  Logger.debug {
    "Discovering auth servers for '$resource'"
  }

  val endpoint = resource.wellKnownProtectedResource()

  Logger.debug {
    "Requesting '$endpoint'"
  }

  val response = prepareRequest {
    url.takeFrom(endpoint)
    method = HttpMethod.Get
  }.execute()

  // Any status other than exactly 200, even another 2xx, sends control to the fallback request.
  if (response.status != HttpStatusCode.OK) {
    val fallbackEndpoint = resource.protectedResourceIgnoringPath()

    Logger.debug {
      "Requesting '$fallbackEndpoint'"
    }

    val responseFallback = prepareRequest {
      url.takeFrom(fallbackEndpoint)
      method = HttpMethod.Get
    }.execute()

    if (responseFallback.status != HttpStatusCode.OK) {
      return null
    }
    Logger.warn {
      "Auth servers for '$resource' are discovered at '$fallbackEndpoint'"
    }
    return responseFallback.body<OAuthProtectedResourceMetadata>()
  }

  return response.body<OAuthProtectedResourceMetadata>()
}

fun Url.wellKnownProtectedResource(): Url = wellKnown("oauth-protected-resource")

private fun Url.protectedResourceIgnoringPath(): Url = URLBuilder(this).apply {
  path(".well-known/oauth-protected-resource")
}.build()
