/*
 * A keyed list row: header flag, Enter action, and focus-aware content.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

data class ListItem(
  val key: String,
  val isHeader: Boolean = false,
  val onEnter: () -> Unit = {},
  val content: @Composable (isFocused: Boolean) -> Unit
)
