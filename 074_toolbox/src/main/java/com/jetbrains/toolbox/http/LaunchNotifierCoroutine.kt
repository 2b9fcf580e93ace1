/*
 * Invoking an instance with a coroutine scope suspends while the wrapped task's sendRequest runs.
 */
package com.jetbrains.toolbox.http

import kotlinx.coroutines.CoroutineScope

private class LaunchNotifierCoroutine(private val notifier: AbstractConnectionTask) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        notifier.sendRequest()
    }
}
