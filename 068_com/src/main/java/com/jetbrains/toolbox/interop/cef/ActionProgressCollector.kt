/*
 * Handles each emitted ActionProgress by launching a coroutine in UIGlobalState's scope that runs
 * an ActionProgressBlock with the snackbar and application managers.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ActionProgressCollector(
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManagerImpl,
  private val applicationManager: ApplicationManagerImpl,
) : FlowCollector<ActionProgress> {
  /**
   * emit only starts the coroutine and does not wait for the block to finish, so the next progress
   * value can arrive while earlier blocks are still running.
   */
  override suspend fun emit(value: ActionProgress) {
    uiGlobalState.launch(block = ActionProgressBlock(value, snackbarManager, applicationManager))
  }
}
