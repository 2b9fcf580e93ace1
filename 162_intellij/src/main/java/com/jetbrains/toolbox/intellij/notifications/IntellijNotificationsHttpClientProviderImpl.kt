/*
 * Supplies one lazily built OkHttpClient for notification requests, using HTTP/1.1 only, no
 * connection retries, a one-second connect limit and a configurable read timeout.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.network.dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class IntellijNotificationsHttpClientProviderImpl(
	private val timeout: Duration = 30.seconds
) : IntellijNotificationsHttpClientProvider {

	override val httpClient: OkHttpClient by lazy {
		OkHttpClient.Builder().readTimeout(timeout)
			.connectTimeout(1.seconds)
			.callTimeout(Duration.ZERO)
			.dispatcher(dispatcher)
			.protocols(listOf(Protocol.HTTP_1_1))
			.retryOnConnectionFailure(false)
			.build()
	}
}
