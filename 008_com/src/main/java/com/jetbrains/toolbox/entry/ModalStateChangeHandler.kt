/*
 * Maps each change of the global modal UI state onto navigation in the Toolbox UI. Returning to
 * Normal goes back, and each modal state opens its matching screen. Some of those screens go
 * through navigateAndShow with the tray icon. The last handled state is kept so that a repeated
 * Normal can be told apart from a real return.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.ui.navigation.Screen
import org.tinylog.kotlin.Logger

class ModalStateChangeHandler(
    var previousState: UIModalState?,
    private val ui: ToolboxUi,
    private val trayIcon: TrayIcon
) {
    fun handle(state: UIModalState) {
        Logger.info("Global UI state change $previousState -> $state")
        try {
            if (state == UIModalState.Normal) {
                // Only goes back when leaving a modal state, so repeated Normal states never pop
                // extra screens.
                if (previousState != UIModalState.Normal) {
                    ui.navigator.back(true)
                }
            } else if (state is UIModalState.LicenseAgreement) {
                ui.navigator.navigate(Screen.LicenseAgreement(state.licenseAgreement, state.toolName))
            } else if (state is UIModalState.FeedjetItem) {
                navigateAndShow(ui, Screen.ProposeInstall(state.toolBuild), trayIcon)
            } else if (state is UIModalState.Progress) {
                ui.navigator.navigate(Screen.ModalAction(state.message))
            } else if (state is UIModalState.CandidateEnterpriseConfig) {
                navigateAndShow(ui, Screen.ProposeEnterpriseConfig(state.config), trayIcon)
            }
        } catch (t: Exception) {
            Logger.debug(t, "Failed to switch window state")
        } finally {
            // Recorded even when navigation throws, so the next call compares against this state.
            previousState = state
        }
    }

}
