/*
 * Reports two installed items to the receiving stage handler's onUpdate, passed in constructor
 * order.
 */
package com.jetbrains.toolbox

public class ApplicationPairNotifyAction(
  private val firstItem: InstalledItem,
  private val secondItem: InstalledItem,
) {
  public suspend fun ItemStageHandler.notifyApplication() {
    onUpdate(firstItem, secondItem)
  }
}
