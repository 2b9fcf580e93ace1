/*
 * Composable factories that remember a ResettableState and run its reset jobs in a coroutine
 * scope, with a default timeout of three seconds.
 */
@file:JvmName("ResettableStateKt")

package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

val RESETTABLE_STATE_TIMEOUT: Duration = 3.seconds

@Composable
fun <T> rememberResettableState(
    initialValue: T,
    timeout: Duration = RESETTABLE_STATE_TIMEOUT,
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    val coroutineScope = rememberCoroutineScope()

    // remember has no keys, so the first call's initialValue, timeout and onReset stay in use, and
    // later changes are ignored.
    return remember { ResettableState(initialValue, coroutineScope, timeout, onReset) }
}

@Composable
fun <T> rememberResettableState(
    key: Any?,
    initialValue: T,
    timeout: Duration = RESETTABLE_STATE_TIMEOUT,
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    // A new key creates a fresh state at initialValue. A caller-supplied scope decides how long
    // reset jobs can run.
    return remember(key) { ResettableState(initialValue, coroutineScope, timeout, onReset) }
}
