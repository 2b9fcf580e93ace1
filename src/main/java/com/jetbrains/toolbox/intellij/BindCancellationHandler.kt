/*
 * Handler that ignores the passed throwable and runs the cancel callback.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class BindCancellationHandler(private val scope: CoroutineScope, private val cancel: () -> Unit) :
    (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        // runCatching discards any exception from cancel, so it never reaches the caller.
        scope.runCatching { cancel() }
    }
}
