/*
 * Suspend callback that starts a separate coroutine to sync the registry with the context's
 * current items and returns without waiting for it.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.CoroutineLauncher

internal class LaunchCoroutine(private val registry: SessionRegistry) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        CoroutineLauncher.launch {
            SessionRegistry.syncItemsFor(registry, SessionRegistry.getToolboxContext(registry).getItems())
        }
    }
}
