/*
 * Ignores the CheckReason and just calls registerHandlers on the synchronizer.
 */
package com.jetbrains.toolbox

internal class ItemChangeHandler(private val synchronizer: CacheSynchronizer) : (CheckReason) -> Unit {
    override fun invoke(checkReason: CheckReason) {
        synchronizer.registerHandlers()
    }
}
