/*
 * A no-argument callable that hands a ToolboxStartupTask to WorkerThread.runInThread, records a
 * window-activation statistics event, and then marks the UI window as shown.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ProjectsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.WorkerThread
import unnamed.UIApiConnector

class ToolboxWindowOpener(private val statisticsManager: StatisticsManagerImpl,
                          private val uiApi: UIApiConnector,
                          private val applicationManager: ApplicationManagerImpl,
                          private val projectsManager: ProjectsManagerImpl) : () -> Unit {
    override fun invoke() {
        // The startup task receives the application and projects managers it was built with.
        WorkerThread.runInThread(ToolboxStartupTask(applicationManager, projectsManager))
        statisticsManager.event_activateToolboxWindow()
        // Passing true tells the UI API connector that the window is now shown.
        uiApi.setWindowShown(true)
    }
}
