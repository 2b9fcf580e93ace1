/*
 * Composable helpers keep one ResettableState across recompositions, bound to the composition's
 * coroutine scope.
 */
package compose.components.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

const val RESETTABLE_STATE_TIMEOUT = 3000L

@Composable
fun <T> rememberResettableState(
    initialValue: T,
    timeout: Long = RESETTABLE_STATE_TIMEOUT,
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    val scope = rememberCoroutineScope()
    // The arguments are captured only once; later changes to them are ignored.
    return remember { ResettableState(initialValue, scope, timeout, onReset) }
}

@Composable
fun <T> rememberResettableState(
    key: Any?,
    initialValue: T,
    timeout: Long = RESETTABLE_STATE_TIMEOUT,
    onReset: (() -> Unit)? = null,
): MutableState<T> {
    val scope = rememberCoroutineScope()
    // Changing `key` builds a new state that starts back at `initialValue`.
    return remember(key) { ResettableState(initialValue, scope, timeout, onReset) }
}
