/*
 * Starts the GuiHost's client from inside a suspending invoke.
 */
package com.jetbrains.toolbox.interop.handlers

class ServiceStartCoroutine(private val host: GuiHost) {
    suspend operator fun invoke() {
        host.client.start()
    }
}
