/*
 * ToolboxUi bridges the main window's sidebar between Compose state, the MainSidebarStateEntity
 * store and usage statistics, and also registers keyboard shortcuts. A toggle click first raises
 * the animate-width flag and then toggles the entity; onSidebarWidthAnimationEnd lowers the flag
 * again. A drag turns the new width into a mode and writes it both to a local MutableState copy
 * and through the caller's setters, then logs a counter and an info line. The only state the class
 * holds itself is statisticsManager, whose logger receives both the drag counter and the sidebar
 * state report.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.HiddenSidebarWidth
import org.jetbrains.crystal.hotkeys.KeyEventHandler
import org.jetbrains.crystal.hotkeys.Shortcut
import org.tinylog.kotlin.Logger

class ToolboxUi(
    private val statisticsManager: StatisticsManager,
) {

    private fun currentScreenOf(currentScreen: State<Screen>) = currentScreen.value

    /**
     * Copies just the enabled and gateway fields of the internal settings; nothing else from
     * SelfSettings is carried over.
     */
    private fun partialInternalSettingsOf(settings: SelfSettings): PartialInternalSettings =
        PartialInternalSettings(
            enabled = settings.internal.enabled,
            gateway = settings.internal.gateway,
        )

    private fun readPartialInternalSettings(state: State<PartialInternalSettings>): PartialInternalSettings =
        state.value

    private fun readSidebarMode(state: State<SidebarMode>): SidebarMode = state.value

    private fun writeSidebarMode(state: MutableState<SidebarMode>, mode: SidebarMode) {
        state.value = mode
    }

    private fun readAnimateSidebarWidth(state: State<Boolean>): Boolean = state.value

    private fun writeAnimateSidebarWidth(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun onSidebarWidthAnimationEnd(
        animateSidebarWidth: MutableState<Boolean>,
        sidebarWidth: Dp,
    ) {
        // Only clears the flag; the sidebarWidth argument is not read.
        writeAnimateSidebarWidth(animateSidebarWidth, false)
    }

    private fun readMaybeAnimatedSidebarWidth(state: State<Dp>): Dp = state.value

    private fun toggleSidebarState(scope: ChangeScope) {
        MainSidebarStateEntity.toggleState(scope)
    }

    private fun onSidebarToggleClicked(
        toggleSidebarState: () -> Unit,
        animateSidebarWidth: MutableState<Boolean>,
    ) {
        // The flag is raised before the toggle, and only the animation-end handler clears it.
        writeAnimateSidebarWidth(animateSidebarWidth, true)
        toggleSidebarState()
    }

    private fun setSidebarWidthEntity(
        scope: ChangeScope,
        newSidebarWidth: Dp,
    ) {
        MainSidebarStateEntity.setWidth(scope, newSidebarWidth)
    }

    private fun setSidebarStateEntity(
        scope: ChangeScope,
        newSidebarMode: SidebarMode,
    ) {
        MainSidebarStateEntity.setState(scope, newSidebarMode)
    }

    private fun logMainSidebarState(
        sidebarState: SidebarMode,
        maybeAnimatedMainSidebarWidth: Float,
    ) {
        // This when is used as a value and has no else, so a new SidebarMode value will not
        // compile until it gets a branch here.
        val stateId = when (sidebarState) {
            SidebarMode.Full -> FusEnums.SidebarState.Full
            SidebarMode.Compact -> FusEnums.SidebarState.Compact
            SidebarMode.Hidden -> FusEnums.SidebarState.Hidden
        }
        // Width is reported only in Full mode, truncated toward zero, so 240.7 logs as 240;
        // Compact and Hidden report a null width.
        val width = if (sidebarState == SidebarMode.Full) {
            maybeAnimatedMainSidebarWidth.toInt()
        } else {
            null
        }
        statisticsManager.logger.logVararg(Fus.States.UI.mainSidebarState) {
            this.state = stateId
            this.width = width
        }
    }

    private fun onSidebarDragged(
        setSidebarMode: (SidebarMode) -> Unit,
        setSidebarWidth: (Dp) -> Unit,
        sidebarModeCopy: MutableState<SidebarMode>,
        newSidebarWidth: Dp,
    ) {
        // The drag counter is logged on every call, before the mode is decided.
        statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDrag)
        // The compact and hidden widths select their modes; any other width keeps the full sidebar at that width.
        if (newSidebarWidth == CompactSidebarWidth) {
            writeSidebarMode(sidebarModeCopy, SidebarMode.Compact)
            setSidebarMode(SidebarMode.Compact)
        } else if (newSidebarWidth == HiddenSidebarWidth) {
            writeSidebarMode(sidebarModeCopy, SidebarMode.Hidden)
            setSidebarMode(SidebarMode.Hidden)
        } else {
            // Matching is exact Dp equality, so a width even slightly off CompactSidebarWidth or
            // HiddenSidebarWidth ends up here as Full at that width; only this branch stores a
            // width.
            writeSidebarMode(sidebarModeCopy, SidebarMode.Full)
            setSidebarMode(SidebarMode.Full)
            setSidebarWidth(newSidebarWidth)
        }
        // Reads the mode back from the local copy that the chosen branch has just written.
        Logger.info("Main sidebar dragged to ${readSidebarMode(sidebarModeCopy)} mode (based on width: $newSidebarWidth)")
    }

    private fun addShortcut(
        keyEventHandler: KeyEventHandler,
        hotkey: Hotkey,
        onPreviewEvent: Boolean = false,
        action: () -> Boolean,
    ) {
        // onPreviewEvent defaults to false, and the Boolean returned by action is passed unchanged
        // to the Shortcut.
        keyEventHandler.addShortcut(Shortcut(hotkey, onPreviewEvent, action))
    }

    /**
     * Returns null for any screen other than RemoteEnvironmentScreen.
     */
    private fun Screen.devEnvironmentIdOf(): DevEnvironmentId? =
        (this as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId
}
