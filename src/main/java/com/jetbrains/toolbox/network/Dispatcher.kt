/*
 * Sets up two OkHttp dispatchers that share one cached pool of threads. The general one allows at
 * most 8 calls at once and 4 per host, while the token one keeps OkHttp's default limits.
 */
package com.jetbrains.toolbox.network

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Dispatcher

private val executorService: ExecutorService = Executors.newCachedThreadPool {
  // Daemon threads do not keep the JVM alive at exit.
  Thread(it, "HTTP Client pool").apply { isDaemon = true }
}

val dispatcher: Dispatcher = Dispatcher(executorService).apply {
  @Suppress("MagicNumber")
  maxRequestsPerHost = 4

  @Suppress("MagicNumber")
  maxRequests = 8
}

val AuthTokenRequestsDispatcher: Dispatcher = Dispatcher(executorService)
