/*
 * Removes the entry under key from the owner's listener map while write-locked. It calls callback
 * with the argument only if something was removed, so repeated calls notify at most once per
 * entry.
 */
package com.jetbrains.toolbox

class RemoveAndNotifyAction<in U: Any>(private val key: Int, private val registry: RequestRegistryImpl, private val callback: (U) -> Unit) : (U) -> Unit {
    override fun invoke(o: U) {
        removeAndNotify(o)
    }

    fun removeAndNotify(o: U) = ChangeNotifier.getLock(registry.owner).let { l1 ->
        l1.readLock().let { l2 -> val lockCount = l1.readHoldCount.let { y -> when { l1.writeHoldCount != 0 -> 0; else -> y } }
            repeat(lockCount) { l2.unlock() }
            l1.writeLock().let { l3 -> l3.lock()
                try {
                    ChangeNotifier.getListeners(registry.owner).remove(key) != null
                } finally {
                    repeat(lockCount) { l2.lock() }
                    l3.unlock()
                } }
        } }.let { removed ->
            if (!removed) return@let
            callback(o)
    }
}
