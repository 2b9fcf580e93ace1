/*
 * Starting emits the default event on the host's signal hub.
 */
package com.jetbrains.toolbox.interop.nativegui

internal class ServiceStarter(
    private val host: ServiceHost
) {
    suspend fun start() {
        host.signalHub.emitDefaultEvent()
    }
}
