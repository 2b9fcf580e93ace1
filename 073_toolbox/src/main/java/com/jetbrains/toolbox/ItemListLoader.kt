/*
 * Fills the model's custom names with the non-empty channel names of every state item installed
 * somewhere other than the given item, so names used by other installs are known. The asynchronous
 * update does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.UsedNames

class ItemListLoader(private val source: StateSource) : ItemActionHandler {
  override fun loadItems(item: InstalledItem, model: AppSettings) {
    model.customNames = UsedNames(
      source.state.items
        .filter {
          // Excludes the item itself by install path.
          !it.currentItem.hasSameInstallPath(item)
        }.map {
          it.channelName
        }
        .filter {
          it.isNotEmpty()
        }
    )
  }

  override suspend fun updateModel(item: InstalledItem, model: AppSettings) {
    // Nothing to do asynchronously.
  }
}
