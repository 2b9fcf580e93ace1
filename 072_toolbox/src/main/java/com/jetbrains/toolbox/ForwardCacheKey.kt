/*
 * Adapter that passes the owner's key to a handler's onRemove when invoked.
 */
package com.jetbrains.toolbox

internal class ForwardCacheKey(private val owner: CacheEntryOwner) : (AbstractItemHandler) -> Unit {

    override fun invoke(p1: AbstractItemHandler) {
        forwardKey(p1)
    }

    fun forwardKey(handler: AbstractItemHandler) {
        handler.onRemove(owner.key)
    }
}
