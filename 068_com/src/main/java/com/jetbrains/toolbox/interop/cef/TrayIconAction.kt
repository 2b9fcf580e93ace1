/*
 * Callable action that launches a TrayIconBlock, given the statistics manager, as a coroutine in
 * UIGlobalState's scope; invoke returns without waiting for that coroutine.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import kotlinx.coroutines.launch

internal class TrayIconAction(
  private val uiGlobalState: UIGlobalState,
  private val statisticsManager: StatisticsManagerImpl,
) : () -> Unit {
  override operator fun invoke() {
    uiGlobalState.launch(block = TrayIconBlock(statisticsManager))
  }
}
