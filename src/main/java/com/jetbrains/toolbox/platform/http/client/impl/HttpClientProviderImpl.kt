/*
 * Supplies Ktor clients on the CIO engine, either shared or fresh.
 */
package com.jetbrains.toolbox.platform.http.client.impl

import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

internal class HttpClientProviderImpl : HttpClientProvider {
  /**
   * Created by createClient on first read, then reused for every later read.
   */
  override val httpClient: HttpClient by lazy { createClient() }

  override fun createClient(): HttpClient = HttpClient(CIO)
}
