package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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

/** A small clickable item: its title row sits half a unit lower, like its icon. */
@Composable
fun SmallItem(
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
) {
  ClickableItem(
    size = ItemSize.S,
    title = { smallItemTitleRow(title) },
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    icon = icon,
    preAction = preAction,
    action = action,
    description = description,
  )
}
