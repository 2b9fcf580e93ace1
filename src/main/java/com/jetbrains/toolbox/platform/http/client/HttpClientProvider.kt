package com.jetbrains.toolbox.platform.http.client

import io.ktor.client.HttpClient

/**
 * HTTP clients for the program's own services (the daemon's update checks and health reports).
 */
interface HttpClientProvider {
  /** One client shared by its callers; it is never closed by them. */
  val httpClient: HttpClient

  /** A new client of its own, which the caller closes. */
  fun createClient(): HttpClient
}
