/*
 * Ignores both Settings in the pair and calls registerHandlers on the synchronizer.
 */
package com.jetbrains.toolbox

internal class PairChangeHandler(private val synchronizer: CacheSynchronizer) : (Pair<Settings, Settings>) -> Unit {
    override fun invoke(change: Pair<Settings, Settings>) {
        synchronizer.registerHandlers()
    }
}
