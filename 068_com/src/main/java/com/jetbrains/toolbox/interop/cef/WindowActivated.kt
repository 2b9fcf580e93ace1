/*
 * Reacts to the window becoming active. A coroutine launched on the application manager logs a
 * fixed message, schedules an applications-list refresh tagged WINDOW_SHOWN, and refreshes
 * projects only while the Projects tab of the Main screen is visible. The window-activated
 * performance counter and the window-shown flag are then set without waiting.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus.Counters.Performance
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

import com.jetbrains.toolbox.ui.navigation.Navigator

import kotlinx.coroutines.launch

import com.jetbrains.toolbox.ui.navigation.Screen

import org.tinylog.kotlin.Logger

internal class WindowActivated(
    val applicationManager: ApplicationManagerImpl,
    val statisticsManager: StatisticsManagerImpl,
    val uiGlobalState: UIGlobalState,
    val projectsManager: ProjectsManagerImpl
) : (Navigator) -> Unit {

    override fun invoke(navigator: Navigator) {
        // The launched block is not awaited, so the counter and the window-shown flag below may be
        // set before either refresh starts.
        applicationManager.launch {
            Logger.info(messages[0])
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
            // projects are refreshed only while the Projects tab of the main screen is shown
            if (navigator.mainPageTab == Tab.Projects && navigator.current.value == Screen.Main) {
                projectsManager.refresh()
            }
        }
        statisticsManager.logger.log(Performance.windowActivated)
        uiGlobalState.setWindowShown(true)
    }

    private companion object {
        val messages: Array<String> = arrayOf("öß¨Øä®ù≠∞öó©ÿÉÕróì∞∞¨Ü¢ìÅ©≥±ÅÕåﬁü.ÓÜî≠∞êÓÇ¶ùÇÉÜ∏ùØÖÆúâÆÖÖÄ•§ùÜÖÿÆ∫®ùèâ")
    }
}
