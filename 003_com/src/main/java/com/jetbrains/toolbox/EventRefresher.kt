/*
 * EventRefresher ignores the update reason and reloads the item manager.
 */
package com.jetbrains.toolbox

internal class EventRefresher(private val itemManager: ItemManager) : (UpdateReason) -> Unit {

    override fun invoke(reason: UpdateReason) {
        itemManager.reload()
    }
}
