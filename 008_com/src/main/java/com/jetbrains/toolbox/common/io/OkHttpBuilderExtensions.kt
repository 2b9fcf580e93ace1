/*
 * Lets OkHttp builder timeouts take a Kotlin Duration by converting it to java.time.Duration.
 */
package com.jetbrains.toolbox.common.io

import kotlin.time.Duration
import okhttp3.OkHttpClient

/**
 * Whole seconds plus the nanosecond remainder keep sub-second precision: 1.5 seconds becomes
 * ofSeconds(1, 500000000).
 */
fun OkHttpClient.Builder.callTimeout(duration: Duration): OkHttpClient.Builder =
    callTimeout(java.time.Duration.ofSeconds(duration.inWholeSeconds, duration.nanosecondsComponent.toLong()))

fun OkHttpClient.Builder.connectTimeout(duration: Duration): OkHttpClient.Builder =
    connectTimeout(java.time.Duration.ofSeconds(duration.inWholeSeconds, duration.nanosecondsComponent.toLong()))

fun OkHttpClient.Builder.readTimeout(duration: Duration): OkHttpClient.Builder =
    readTimeout(java.time.Duration.ofSeconds(duration.inWholeSeconds, duration.nanosecondsComponent.toLong()))
