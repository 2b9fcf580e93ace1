/*
 * Suspends a coroutine until the wrapped process exits, without blocking a thread.
 */
package com.jetbrains.toolbox.tools

import kotlinx.coroutines.future.await

internal class ProcessExitAwaiter(
    private val process: ProcessHandle,
) {
    /**
     * Resumes with the exited ProcessHandle once the onExit future completes.
     */
    suspend fun await() =
        process
            .onExit()
            .await()
}
