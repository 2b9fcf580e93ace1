/*
 * Builds the Compose content of one app window as a value callable like a composable lambda. It
 * renders the window body under a header-content manager and shows this window's modal popups. It
 * also runs effects that keep the AWT window in step with the window state: storing the window in
 * awtWindow, rescaling on settings changes, minimum size, visibility, decoration, closing on focus
 * loss and startup timing. currentScale is read as the previous scale before it is overwritten
 * with the new one.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager

import java.awt.Dimension
import java.awt.Window

import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds

import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Implements the composable function type, so an instance can be passed wherever window content
 * lambdas are expected.
 */
class AppWindowContent(
    private val modalDialogManager: ComposeModalDialogManager,
    private val thisContainer: WindowScope,
    private val windowState: WindowState,
    private val settingsScale: State<Float>,
    private val windowInfo: WindowInfo,
    private val windowEntity: WindowEntity,
    private val windowsService: ComposeWindowsService,
    private val startTime: Long,
    private val currentScale: MutableState<Float>,
    private val awtWindow: Ref.ObjectRef<Window>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val winHeaderManager = remember { WindowHeaderContentManager() }
        CompositionLocalProvider(LocalWindowHeaderContentManager provides winHeaderManager) {
            windowContent(windowInfo, windowState, windowEntity, currentScale, thisContainer)
        }

        // show the modal dialogs of this window
        modalDialogManager.dialogs.forEach {
            // Keying by the dialog gives each popup its own composition identity, so popups keep
            // their state when others are added or removed.
            key(it) {
                windowsService.Popup(it) { modalDialogManager.closePopup(it) }
            }
        }

        // Reruns whenever the window object changes, so holders of the Ref always see the current
        // window.
        LaunchedEffect(key1 = thisContainer.window) {
            awtWindow.element = thisContainer.window
        }

        // update scale when settings scale changes
        val latestPosition by rememberUpdatedState(windowState.position)
        val latestSize by rememberUpdatedState(windowState.size)
        LaunchedEffect(key1 = settingsScale.value) {
            // keep track of the base scale in case we need
            // to update window position and size when changing app scale
            val oldAppScale = currentScale.value

            val position = latestPosition
            val size = latestSize

            // Skipped when the previous scale is 1f, the position is the platform default or the
            // size is unspecified. For example, a change from 1.0 to 1.25 only records 1.25
            // without moving the window.
            if (oldAppScale != 1f && position != WindowPosition.PlatformDefault && size != DpSize.Unspecified && size.isSpecified) {
                val newAppScale = settingsScale.value
                windowState.position = updateWindowLocationAndSizeIfNeeded(
                    windowInfo, position, size, oldAppScale, newAppScale
                )
            }

            // Runs in every case, so the next scale change sees this value as the old scale.
            currentScale.value = settingsScale.value
        }

        LaunchedEffect(key1 = windowInfo.minSize) {
            // Dp values are truncated toward zero; a minimum width of 400.7 dp becomes 400.
            thisContainer.window.minimumSize = Dimension(
                windowInfo.minSize.width.value.toInt(),
                windowInfo.minSize.height.value.toInt()
            )
        }

        // bring the window back if its visibility state changes
        DatabaseEffect(windowEntity.isVisible()) {
            if (!thisContainer.window.isVisible) {
                thisContainer.window.isVisible = true
            }
        }

        // bring the window back if its minimized state changes
        DatabaseEffect(windowEntity.isMinimized()) {
            // Clears the minimized flag only when it is set and the window's location is visible
            // on some screen.
            if (windowInfo.isMinimized && windowsService.isVisibleOnScreen(windowInfo.id.intellijLocation)) {
                windowInfo.isMinimized = false
            }
        }

        val useBackgroundGradients = LocalUseBackgroundGradients.current
        val backgroundColors by LocalBackgroundColors.current
        val windowDescriptor = LocalWindowDescriptor.current
        // Recomputed only when the colors or the gradient flag change; the result is a State read
        // just below.
        val windowBackgroundColor = remember(backgroundColors, useBackgroundGradients) {
            if (useBackgroundGradients) {
                getDefaultBackground(backgroundColors)
            } else {
                CrystalPalette.General.islandBackground
            }
        }
        val backgroundColor = windowBackgroundColor.current

        LaunchedEffect(backgroundColor) {
            // On macOS the descriptor's thickness is used; elsewhere it is 4 when the background
            // has any opacity and 1 when it is fully transparent.
            windowInfo.decorationThickness = if (SystemUtils.isMac)
                windowDescriptor.decorationThickness
            else if (backgroundColor.alpha > 0f) 4 else 1
        }

        // Reset to false whenever undecorated changes, so the decorator runs once more for the new
        // value. Changes to the window or minimized state alone don't redecorate.
        var decorationsApplied by remember(windowInfo.undecorated) { mutableStateOf(false) }
        DatabaseEffect(thisContainer.window, windowInfo.undecorated, windowEntity.isMinimized()) { _, _, _ ->
            if (!decorationsApplied) {
                ToolboxWindowDecorator.decorateToolboxWindow(windowInfo, thisContainer.window)
                decorationsApplied = true
            }
        }

        // if close on focus lost is enabled for this window, close it when it loses focus
        if (windowInfo.closeOnFocusLost) {
            // Keys on a copied list of dialogs, so opening or closing a popup reruns the check.
            DatabaseEffect(windowEntity.isFocused(), modalDialogManager.dialogs.toList()) { _, _ ->
                // check if we have any popups from this current window and do not close if we do
                val hasPopups = modalDialogManager.dialogs.any { it.isOwnedByWindow(windowInfo.id) }
                // Closes only when unfocused, not already closed, and no popup is owned by this
                // window.
                if (!windowEntity.isFocused() && !windowInfo.isClosed && !hasPopups) {
                    windowInfo.close()
                }
            }
        }

        // keep track of how long does it take for the window to appear
        LaunchedEffect(key1 = windowEntity) {
            // Local to the effect, so the timing is logged at most once per windowEntity, on the
            // first true value of isShowing.
            var isLaunched = false
            snapshotFlow { thisContainer.window.isShowing }.collect {
                if (it && !isLaunched) {
                    isLaunched = true
                    logger.info { "it took ${(System.currentTimeMillis() - startTime).milliseconds} for '${windowInfo::class.java.simpleName}' to appear" }
                }
            }
        }
    }
}
