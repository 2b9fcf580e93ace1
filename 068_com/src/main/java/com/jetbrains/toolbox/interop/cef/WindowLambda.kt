/*
 * Reacts to the window being activated for the given navigator. The refresh work runs in a
 * coroutine launched on the application manager, while the activation counter and the shared
 * windowShown flag are updated at once on the calling thread. Both can therefore happen before the
 * refresh runs.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.navigation.Screen
import org.tinylog.kotlin.Logger

private const val windowResultLogMessage = ""

internal class WindowLambda(
  private val applicationManager: ApplicationManagerImpl,
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val projectsManager: ProjectsManagerImpl,
) : (Navigator) -> Unit {
  override fun invoke(navigator: Navigator) {
    applicationManager.launch {
      Logger.info(windowResultLogMessage)
      // This refresh is scheduled on every activation, whatever screen or tab is showing.
      applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
      // Only refresh projects when the main screen is showing the projects tab
      if (navigator.mainPageTab == Tab.Projects && navigator.current.value == Screen.Main) {
        projectsManager.refresh()
      }
    }
    statisticsManager.logger.log(Fus.Counters.Performance.windowActivated)
    // WindowDeactivatedLambda sets this flag back to false.
    uiGlobalState.windowShown = true
  }
}
