/*
 * Flips the stored displayAvailableSubscriptions flag and logs the new value with the window id,
 * so a stored false becomes true and true is logged.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update

fun updateAvailableSubscriptions(
  storageManager: StorageManager,
  statisticsManager: StatisticsManager,
  windowId: String
) {
  // MutableStateFlow.update may rerun this lambda when the state changes concurrently, so the log
  // call can repeat.
  storageManager.storage.update {
    val newDisplayAvailableSubscriptionsState = !it.displayAvailableSubscriptions
    statisticsManager.logger.log(
      Fus.States.UI.availableSubscriptions,
      newDisplayAvailableSubscriptionsState,
      windowId
    )

    it.copy(displayAvailableSubscriptions = newDisplayAvailableSubscriptionsState)
  }
}
