/*
 * Supplies the OkHttpClient for IntelliJ notification requests, built once on the first access to
 * httpClient.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.network.dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal class IntellijNotificationsHttpClientProviderImpl(
    private val timeout: Duration = 30.seconds,
) : IntellijNotificationsHttpClientProvider {
    override val httpClient: OkHttpClient by lazy {
        // Only the read timeout can be set (default 30 s). Connect is fixed at 1 s, the call
        // timeout is zero, only HTTP/1.1 is offered and failed connections are not retried.
        OkHttpClient.Builder()
            .readTimeout(timeout)
            .connectTimeout(1.seconds)
            .callTimeout(Duration.ZERO)
            .dispatcher(dispatcher)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
    }
}
