/*
 * Two composable factories that remember a ResettableState built from an initial value, a
 * coroutine scope, a timeout (3 seconds by default) and an optional onReset callback, and return
 * it as a MutableState.
 */
package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope

@Composable
fun <T> rememberResettableState(
    initialValue: T,
    timeout: Duration = RESETTABLE_STATE_TIMEOUT,
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    val coroutineScope = rememberCoroutineScope()
    // With no key, the state is built once per call site, so later changes to initialValue,
    // timeout or onReset are ignored.
    return remember {
        ResettableState(
            initialValue,
            coroutineScope,
            timeout,
            onReset,
        )
    }

}
@Composable
fun <T> rememberResettableState(
    key: Any?,
    initialValue: T,
    timeout: Duration = RESETTABLE_STATE_TIMEOUT,
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    // A new key rebuilds the state from the current initialValue; the caller may pass its own
    // coroutine scope.
    return remember(key) {
        ResettableState(
            initialValue,
            coroutineScope,
            timeout,
            onReset,
        )
    }
}

val RESETTABLE_STATE_TIMEOUT = 3.seconds
