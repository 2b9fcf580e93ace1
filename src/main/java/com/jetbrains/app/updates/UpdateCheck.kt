package com.jetbrains.app.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

/**
 * Asks the update service (its address is the `jb.app.updates.url` system property) whether the
 * application has an update; [configure] adds the request's parameters. Without an address
 * configured there is no service to ask, and the check fails.
 */
suspend fun updateCheck(
  httpClient: () -> HttpClient,
  userAgent: String,
  configure: URLBuilder.() -> Unit,
): UpdateCheckResponse {
  val serviceUrl = System.getProperty("jb.app.updates.url")?.takeIf { it.isNotBlank() }
    ?: error("No update service is configured (jb.app.updates.url)")
  val url = URLBuilder(serviceUrl).apply(configure).build()
  val response = httpClient().get(url) { header(HttpHeaders.UserAgent, userAgent) }
  val body = response.bodyAsText()
  check(response.status.isSuccess()) { "Update check failed: ${response.status} $body" }
  return json.decodeFromString(UpdateCheckResponse.serializer(), body)
}
