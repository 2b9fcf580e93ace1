/*
 * Remembers a ResettableState, created once per composition, from the initial value, the
 * composition's coroutine scope, a timeout (three seconds by default) and an optional reset
 * callback.
 */
package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

val RESETTABLE_STATE_TIMEOUT = 3.seconds

@Composable
fun <T> rememberResettableState(
    initialValue: T,
    timeout: Duration = RESETTABLE_STATE_TIMEOUT,
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    val scope = rememberCoroutineScope()
    // The remember call has no keys, so later changes to initialValue, timeout or onReset are
    // ignored after the first composition.
    return remember { ResettableState(initialValue, scope, timeout, onReset) }
}
