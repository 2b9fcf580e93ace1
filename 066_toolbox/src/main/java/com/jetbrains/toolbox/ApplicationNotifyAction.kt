/*
 * Converts the stored local item to an installed item, then reports it to the receiving stage
 * handler through onError.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LocalItem

public class ApplicationNotifyAction(
  private val item: LocalItem,
) {
  public suspend fun ItemStageHandler.notifyApplication() {
    val installedItem = item.toInstalledItem()
    onError(installedItem)
  }
}
