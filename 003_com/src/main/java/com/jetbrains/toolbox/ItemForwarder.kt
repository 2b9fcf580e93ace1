/*
 * Passes each change type straight to the items manager's notifyChanged, with no filtering.
 */
package com.jetbrains.toolbox

internal class ItemForwarder(
    private val itemsManager: ItemsManager,
) : (ChangeType) -> Unit {
    override operator fun invoke(p1: ChangeType) {
        handleItem(p1)
    }

    fun handleItem(changeType: ChangeType) {
        itemsManager.notifyChanged(changeType)
    }
}
