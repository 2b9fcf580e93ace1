package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the local applications and then applies the current inventory, if there is one.
 */
internal class LocalApplicationsSync(val owner: RefreshTask) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        owner.owner.refresh()
        val localInventory = owner.owner.inventory ?: return
        owner.owner.update(localInventory)

    }
}
