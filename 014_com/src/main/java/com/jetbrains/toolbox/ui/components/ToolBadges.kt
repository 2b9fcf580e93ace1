/*
 * Renders a tool's badges into a row: New when isNew is set, then Free, which receives fusContext.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class ToolBadges(private val isNew: Boolean, private val isFree: Boolean, private val fusContext: (FusFieldDescriptions.UIToolAction) -> Unit) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(zebraScope: RowScope) {
    // Both flags true gives New before Free; both false renders nothing.
    if (isNew) {
      StandardBadges.New()
    }
    if (isFree) {
      StandardBadges.Free(fusContext)
    }
  }
}
