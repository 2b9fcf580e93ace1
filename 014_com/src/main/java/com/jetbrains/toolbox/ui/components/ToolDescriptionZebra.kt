package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

private class ToolDescriptionZebra(private val state: InstalledToolViewState.ToolDescriptionViewState, private val opening: Boolean) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Wraps the description content in a HorizontalZebra given 0.5.unit; opening is passed
    // through unchanged.
    HorizontalZebra(0.5.unit) {
      ToolDescriptionContent(state, opening)
    }
  }
}
