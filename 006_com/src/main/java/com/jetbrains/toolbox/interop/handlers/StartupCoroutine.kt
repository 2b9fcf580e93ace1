/*
 * Starts the ProcessHandler's context from inside a suspending invoke.
 */
package com.jetbrains.toolbox.interop.handlers

class StartupCoroutine(private val handler: ProcessHandler) {
    suspend operator fun invoke() {
        handler.context.start()
    }
}
