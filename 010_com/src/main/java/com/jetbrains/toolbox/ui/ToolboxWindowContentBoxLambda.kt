/*
 * Renders the navigator's current screen inside a box. The screen is wrapped in a saveable-state
 * provider keyed by the screen's id, so each screen's saved state is kept apart.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

internal class ToolboxWindowContentBoxLambda(
    private val toolboxUi: ToolboxUi,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Each screen keeps its saveable state under its own id
        val saveableStateHolder = rememberSaveableStateHolder()
        // Recomposes whenever navigator.current emits a new screen.
        val currentScreen by toolboxUi.navigator.current.collectAsState()
        saveableStateHolder.SaveableStateProvider(
            currentScreen.id,
            ToolboxWindowContentScreenLambda(currentScreen, toolboxUi),
        )
    }
}
