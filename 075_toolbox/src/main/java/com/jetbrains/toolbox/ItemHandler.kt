/*
 * Per-item callback that wraps each AppItem in an ItemAction and has the update manager run it on
 * plugins, so handling an item ends in onStop.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class ItemHandler(val manager: UpdateManager) : Function1<AppItem, Unit> {

    override fun invoke(item: AppItem) {
        handleItem(item)
    }

    fun handleItem(@NotNull item: AppItem) {
        manager.runOnPlugins(ItemAction(item))
    }
}
