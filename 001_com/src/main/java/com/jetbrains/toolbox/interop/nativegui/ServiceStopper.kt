/*
 * Stopping calls stop on the owning listener's self API.
 */
package com.jetbrains.toolbox.interop.nativegui

internal class ServiceStopper(
    private val owner: MenuItemActivatedListener
) {
    suspend fun stop() {
        owner.selfApi.stop()
    }
}
