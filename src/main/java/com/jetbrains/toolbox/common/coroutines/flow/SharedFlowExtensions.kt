/*
 * Suspends until a shared flow has a value, and prefers the latest replayed one.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * onSubscription runs after the collector is registered. A value emitted between reading the
 * replay cache and subscribing therefore can't be missed. first() returns the cached value, or
 * waits for the next emission when the cache is empty.
 */
suspend fun <T> SharedFlow<T>.lastOrAwait(): T = onSubscription { replayCache.lastOrNull()?.also { emit(it) } }.first()
