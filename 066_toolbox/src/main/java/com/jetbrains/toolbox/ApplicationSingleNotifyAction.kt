/*
 * Reports one installed item to the receiving stage handler through onError.
 */
package com.jetbrains.toolbox

public class ApplicationSingleNotifyAction(
  private val item: InstalledItem,
) {
  public suspend fun ItemStageHandler.notifyApplication() {

    onError(item)
  }
}
