/*
 * Timeout overloads for the OkHttp builder that take kotlin.time.Duration and convert it to
 * java.time.Duration.
 */
package com.jetbrains.toolbox.common.io

import kotlin.time.Duration
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.callTimeout(duration: Duration): OkHttpClient.Builder {
  // toComponents splits the duration into whole seconds and a nanosecond remainder, so 1.5 seconds
  // becomes ofSeconds(1, 500000000).
  return callTimeout(duration.toComponents { seconds, nanoseconds -> java.time.Duration.ofSeconds(seconds, nanoseconds.toLong()) })
}

fun OkHttpClient.Builder.connectTimeout(duration: Duration): OkHttpClient.Builder {
  return connectTimeout(duration.toComponents { seconds, nanoseconds -> java.time.Duration.ofSeconds(seconds, nanoseconds.toLong()) })
}

fun OkHttpClient.Builder.readTimeout(duration: Duration): OkHttpClient.Builder {
  return readTimeout(duration.toComponents { seconds, nanoseconds -> java.time.Duration.ofSeconds(seconds, nanoseconds.toLong()) })
}
