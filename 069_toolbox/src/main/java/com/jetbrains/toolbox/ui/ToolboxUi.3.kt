package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler

// RegisterActions gathers the current window, navigator, key handler and wide mode,
// then runs the action registration once in a launched effect.
class ToolboxUi {

    @Composable
    private fun RegisterActions(partialInternalSettings: PartialInternalSettings) {
        // Composition locals are read here because the effect's coroutine cannot read them.
        val window = LocalWindowDescriptor.current
        val navigator = LocalNavigator.current
        val keyEventHandler = LocalKeyEventHandler.current
        val wideMode = LocalWideMode.current
        // Keyed on Unit, this runs once per entry into composition, so later changes to these
        // values or partialInternalSettings are not picked up.
        LaunchedEffect(Unit) {
            registerActionsEffect(
                navigator,
                wideMode,
                keyEventHandler = keyEventHandler,
                window = window,
                partialInternalSettings = partialInternalSettings
            )
        }
    }

}
