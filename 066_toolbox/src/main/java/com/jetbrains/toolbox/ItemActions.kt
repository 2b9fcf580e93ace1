/*
 * Turns install, update and rollback requests into FeedHistory.runAction calls with the matching
 * ActionType, each on the channel the registry resolves from the target item; uninstall only
 * removes that channel from the registry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ActionType

class ItemActions(
    private val settings: ChannelSettings,
    private val registry: ItemRegistry2
) {
    fun install(item: InstalledItem) {
        val channel = registry.resolve(item.channel)
        FeedHistory.runAction(channel, item, ActionType.Install)
    }

    fun uninstall(item: InstalledItem) {
        registry.remove(item.channel)
    }

    fun update(newActiveItem: InstalledItem) {
        val channel = registry.resolve(newActiveItem.channel)
        FeedHistory.runAction(channel, newActiveItem, ActionType.Update)
    }

    /**
     * Channel and item both come from rollbackTo; instant picks Rollback, otherwise Downgrade.
     */
    fun rollback(rollbackFrom: InstalledItem, rollbackTo: InstalledItem, instant: Boolean = true) {
        val channel = registry.resolve(rollbackTo.channel)
        if (instant) {
            FeedHistory.runAction(channel, rollbackTo, ActionType.Rollback)
        } else {
            FeedHistory.runAction(channel, rollbackTo, ActionType.Downgrade)
        }
    }
}
