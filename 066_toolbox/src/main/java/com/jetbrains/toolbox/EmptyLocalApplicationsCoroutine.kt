package com.jetbrains.toolbox

internal class EmptyLocalApplicationsCoroutine {
    /**
     * Executes the coroutine body.
     */
    suspend fun run() {

    }
}
