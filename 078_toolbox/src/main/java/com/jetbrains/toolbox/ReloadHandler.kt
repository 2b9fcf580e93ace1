/*
 * Ignores the ChannelInstallation and just calls registerHandlers on the synchronizer.
 */
package com.jetbrains.toolbox

internal class ReloadHandler(private val synchronizer: CacheSynchronizer) : (ChannelInstallation) -> Unit {
    override fun invoke(installation: ChannelInstallation) {
        synchronizer.registerHandlers()
    }
}
