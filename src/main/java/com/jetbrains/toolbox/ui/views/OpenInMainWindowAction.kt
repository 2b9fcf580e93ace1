/*
 * Renders an icon button that closes the current window, then opens the main window at the given
 * screen and logs a usage counter tagged with this window's id name. Nothing is rendered unless
 * the internal multi-window setting is on and a main window manager is provided.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTooltipPlacement as defaultTooltipPlacement

@Composable
fun OpenInMainWindowAction(
    modifier: Modifier = Modifier,
    tooltipText: String? = null,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    screen: Screen? = null,
    icon: ImageKey? = null,
    isLargeButton: Boolean = false,
    statisticsSourceWindow: FusEnums.ReportedWindow,
) {
    val settingsManager = LocalSettingsManager.current
    // Collected as state, so toggling multi-window mode recomposes this and shows or hides the
    // button.
    val settings by settingsManager.settings.collectAsState()

    val mainWindowManager = LocalMainWindowManager.current
    val window = LocalWindowDescriptor.current
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name

    // Only shown in multi-window mode when a main window manager is available
    if (!settings.internal.multiWindowMode || mainWindowManager == null) {
        // Returning here emits no Box, so the button takes no layout space.
        return
    }
    @Suppress("KotlinConstantConditions")
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        TooltipArea(
            text = tooltipText,
            tooltipPlacement = tooltipPlacement,
        ) {
            // The click lambda is rebuilt only when one of these keys changes.
            val onClickAction: () -> Unit = remember(window, mainWindowManager, screen, statisticsManager, statisticsSourceWindow) {
                {
                    // A fresh scope on the Swing dispatcher runs the window calls on the UI
                    // thread, and its coroutine is not cancelled when this composable leaves
                    // composition after its window closes.
                    CoroutineScope(Dispatchers.Swing).launch {
                        // The current window closes before the main window is shown.
                        window.close()
                        mainWindowManager.showMainWindow(screen)
                        statisticsManager.logger.log(Fus.Counters.WindowManagement.openInMainWindowAction, windowId)
                    }
                }
            }
            // Falls back to the WideWindow image when no icon is given.
            IconButton(
                key = icon ?: GenericImageKeys.WideWindow,
                isLarge = isLargeButton,
                onClick = onClickAction,
            )
        }
    }
}
