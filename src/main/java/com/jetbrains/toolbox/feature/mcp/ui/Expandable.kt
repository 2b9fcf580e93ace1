package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

// A column whose clickable header row toggles a section that shows its content.
@Composable
private fun Expandable(
  modifier: Modifier = Modifier,
  header: @Composable () -> Unit,
  content: @Composable () -> Unit
) {
  Column(modifier) {
    // The expanded state is kept here rather than passed in by the caller.
    var expanded by remember { mutableStateOf(false) }
    // The row fills the width so a click anywhere across it toggles the section, not only on the
    // header itself.
    Row(Modifier.fillMaxWidth()
      .cursor(PointerIcon.Hand)
      .clickable { expanded = !expanded }) {
      Box(Modifier.padding(horizontal = 1.unit, vertical = 1.unit)) {
        header()
      }
    }
    // Collapsing removes content from composition, so any state remembered inside it resets each
    // time the section reopens.
    if (expanded) content()
  }
}
