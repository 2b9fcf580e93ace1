/*
 * Lazily builds one shared OkHttpClient for IDE notification calls that uses only HTTP/1.1 and a
 * 1-second connect timeout. It has a configurable read timeout, no overall call timeout and no
 * retry after a failed connection.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.network.dispatcher
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.OkHttpClient
import okhttp3.Protocol

class IntellijNotificationsHttpClientProviderImpl(
    private val timeout: Duration = 30.seconds
) : IntellijNotificationsHttpClientProvider {

    override val httpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(timeout)
            .connectTimeout(1.seconds)
            .callTimeout(0.seconds)
            .dispatcher(dispatcher)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
    }
}
