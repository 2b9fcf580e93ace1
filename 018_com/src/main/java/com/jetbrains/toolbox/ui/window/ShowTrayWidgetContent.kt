/*
 * Wraps the tray widget's content for a popup window and ties side effects to that window's
 * descriptor. It re-anchors the popup when its size changes, mirrors visibility into the window
 * manager and forwards focus changes. It also publishes the descriptor on the shared TrayWidget
 * while composed and starts tray observation once.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.window.WindowState
import org.jetbrains.crystal.WindowDescriptor

/**
 * Renders the Compose content for the tray widget popup window.
 * Manages lifecycle events including focus changes, visibility tracking,
 * position updates, and tray widget observation.
 */
internal class ShowTrayWidgetContent(
    private val trayWidget: TrayWidget,
    private val startScreen: Screen,
    private val descriptor: WindowDescriptor,
    private val trayLocation: Point
) {
    @Composable
    operator fun invoke() = trayWidget.ui.TrayWidgetContent(startScreen).run {
        // Keyed on size, so the popup is re-anchored to the tray point each time its size changes,
        // not only when it first appears.
        LaunchedEffect(descriptor.size) {
            descriptor.updatePopupLocation(trayLocation)
        }

        DisposableEffect(descriptor.isVisible) {

            if (descriptor.isVisible) {
                trayWidget.mutableWindowManager.updateWindowState(WindowState.Shown)
            } else {
                trayWidget.mutableWindowManager.updateWindowState(WindowState.Hidden)
            }

            // Leaving composition reports Hidden even if the window was last visible, so the
            // manager is not left at Shown for a popup that is gone.
            onDispose {
                trayWidget.mutableWindowManager.updateWindowState(WindowState.Hidden)
            }
        }

        SubscribeToSnackbarEvents(descriptor, trayWidget.snackbarItemsProvider)

        LaunchedEffect(descriptor.isFocused) {
            trayWidget.handleFocusChange(descriptor)
        }

        DisposableEffect(descriptor) {
            trayWidget.popupDescriptor = descriptor

            onDispose {
                trayWidget.popupDescriptor = null
            }
        }

        // Keyed on Unit, so observation starts once per composition and is cancelled when the
        // content leaves composition.
        LaunchedEffect(Unit) {
            trayWidget.observeTrayWidget()
        }
    }
}
