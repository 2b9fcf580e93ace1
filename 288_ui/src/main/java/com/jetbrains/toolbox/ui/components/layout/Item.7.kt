package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

// Private composable helpers that lay out the title and icon slots of the middle and small item variants.

@Composable
private fun RowScope.middleItemTitleRow(title: @Composable RowScope.() -> Unit) {
  // Inset on both sides, unlike the small variant's top-only inset.
  Row(modifier = Modifier.padding(vertical = 0.5.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    title()
  }
}

@Composable
private fun middleItemIconBox(icon: @Composable (Dp) -> Unit, s: Dp) {
  // Top inset equals the middle title row's, so icon and title start at the same height.
  Box(modifier = Modifier.padding(top = 0.5.unit), contentAlignment = Alignment.TopStart) {
    // The box sets no size; the icon draws itself at s.
    icon(
      s
    )
  }
}

@Composable
private fun RowScope.smallItemTitleRow(title: @Composable RowScope.() -> Unit) {
  Row(modifier = Modifier.padding(top = 0.5.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    title()
  }
}
