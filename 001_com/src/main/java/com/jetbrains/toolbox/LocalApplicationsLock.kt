/*
 * Refreshes the owner's owner while holding its lock and blocking the thread until the work
 * finishes, then acts on the inventory only if one exists.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking

internal class LocalApplicationsLock(val owner: LockedRefreshTask) : suspend () -> Unit {
    override suspend fun invoke() {
        owner.owner.lock.withLock {
            runBlocking {
                owner.owner.refresh()
                val current = owner.owner.inventory
                if(current != null) {
                    val inventory = current
                    // The inventory is applied only when sync is enabled and the owner is ready;
                    // otherwise it is just marked pending.
                    if(owner.owner.isSyncEnabled() && owner.owner.isReady()) {
                        owner.owner.update(inventory)
                    } else {
                        owner.owner.markPending()
                    }

                }
            }
        }
    }
}
