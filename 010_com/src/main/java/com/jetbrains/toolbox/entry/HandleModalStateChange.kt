/*
 * Moves the navigator to match each change of the global modal UI state, keeping the previous
 * state in a caller-owned reference so the next call can tell whether a modal screen is open.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlin.jvm.internal.Ref

import org.tinylog.kotlin.Logger

internal fun handleModalStateChange(
    uiModalState: UIModalState,
    lastModalState: Ref.ObjectRef<UIModalState>,
    ui: ToolboxUi,
    trayIcon: TrayIcon,
) {
    Logger.info("Global UI state change ${lastModalState.element} -> $uiModalState")

    try {
        when (uiModalState) {
            UIModalState.Normal -> {
                // Going back only when the prior state was not Normal means a repeated Normal does
                // not navigate back a second time.
                if (lastModalState.element != UIModalState.Normal) {
                    ui.navigator.back(primary = true)
                }
            }
            is UIModalState.LicenseAgreement -> {
                ui.navigator.navigate(Screen.LicenseAgreement(uiModalState.licenseAgreement, uiModalState.toolName))
            }
            is UIModalState.FeedjetItem -> {
                navigateAndShow(ui, Screen.ProposeInstall(uiModalState.toolBuild), trayIcon)
            }
            is UIModalState.Progress -> {
                ui.navigator.navigate(Screen.ModalAction(uiModalState.message))
            }
            is UIModalState.CandidateEnterpriseConfig -> {
                navigateAndShow(ui, Screen.ProposeEnterpriseConfig(uiModalState.config), trayIcon)
            }
        }
    } catch (t: Exception) {
        // The exception is logged and swallowed, so a failed screen switch never reaches the
        // caller.
        Logger.debug(t, "Failed to switch window state")
    } finally {
        // This runs in finally, so even a failed switch is recorded as the last state.
        lastModalState.element = uiModalState
    }
}
