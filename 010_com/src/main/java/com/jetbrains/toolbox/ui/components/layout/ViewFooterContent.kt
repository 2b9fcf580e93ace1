/*
 * Draws a footer as a column: a delimiter with zero padding on top, then a row holding the
 * caller's content.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ViewFooterContent(
  modifier: Modifier,
  content: @Composable () -> Unit
) {
  Column {
    ViewDelimiter(PaddingValues(0.dp))
    // The given modifier styles only this row, not the delimiter above it.
    Row(
      modifier = modifier
    ) {
      content()
    }
  }
}
