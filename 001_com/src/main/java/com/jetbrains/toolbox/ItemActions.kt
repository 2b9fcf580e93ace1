/*
 * Records item changes against each tool's channel in ChannelStore. Install, update and rollback
 * track the given tool with a matching ItemAction, while uninstall deletes the whole channel
 * entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemAction


class ItemActions(
  private val settings: SettingsStore, private val storage: ChannelStore
) {

  fun install(item :InstalledTool){
    storage.stateOf(item.channel).track(item, ItemAction.Install)
  }

  fun uninstall(item :InstalledTool){

    storage.delete(item.channel)

  }

  fun update(newActiveItem: InstalledTool){

    storage.stateOf(newActiveItem.channel).track(newActiveItem, ItemAction.Update)
  }


  fun rollback(rollbackFrom: InstalledTool, rollbackTo: InstalledTool, instant: Boolean = true){
    // The state of rollbackTo's channel is updated: instant true records Rollback and false
    // records Downgrade.
    storage.stateOf(rollbackTo.channel).track(rollbackTo, if (instant) ItemAction.Rollback else ItemAction.Downgrade)


  }

}
