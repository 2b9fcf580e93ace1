/*
 * Action that shows the Toolbox window: it passes a window block to a worker thread, records an
 * activation statistics event and marks the window as shown in UIGlobalState.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WorkerThread
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import com.jetbrains.toolbox.projects.manager.SpaceProjectsManagerImpl

/**
 * Private at top level, so only code in this file can create it.
 */
private class ShowToolboxWindowAction(
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val applicationManager: ApplicationManagerImpl,
  private val projectsManager: LocalProjectsManagerImpl,
  private val spaceProjectsManager: SpaceProjectsManagerImpl,
) : () -> Unit {

  /**
   * The three steps run in this order on the invoking thread, and the worker block receives the
   * application manager and both projects managers.
   */
  override operator fun invoke() {
    WorkerThread.runInThread(WindowWorkerBlock(applicationManager, projectsManager, spaceProjectsManager))
    statisticsManager.event_activateToolboxWindow()
    uiGlobalState.windowShown = true
  }
}
