/*
 * Shows the available tool's description as a single piece of secondary text.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

import org.jetbrains.crystal.SecondaryText

class AvailableToolDescription(
    private val availableTool: AvailableToolViewState
) {
    @Composable
    operator fun invoke() {
        SecondaryText(availableTool.description)
    }
}
