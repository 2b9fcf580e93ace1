package com.jetbrains.toolbox.intellij.notifications

import okhttp3.OkHttpClient

/**
 * The HTTP client for the calls to the local endpoints of running IDEs.
 */
interface IntellijNotificationsHttpClientProvider {
  val httpClient: OkHttpClient
}
