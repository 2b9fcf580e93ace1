/*
 * Records where a target sits for scrolling: its scrollable context, optional scroll state and
 * window bounds.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Rect
import org.jetbrains.crystal.layout.ScrollableContext

class TargetScrollPosition(
  val scrollable: ScrollableContext,
  val scrollState: ScrollState?,
  val boundsInWindow: Rect,
)
