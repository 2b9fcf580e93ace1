package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A field that draws itself; SearchCombobox shows such fields by calling [render] (written from that caller).
 */
interface ComposableUiComponent {
  @Composable
  fun render(modifier: Modifier)
}
