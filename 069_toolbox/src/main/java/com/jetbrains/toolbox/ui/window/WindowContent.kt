/*
 * Lays out a window's header above its content and, when the window has a grow policy, lets the
 * content set the window's size. The content is measured without the parent's limits along each
 * axis the policy marks. After each global layout pass, the measured coordinates go to
 * resizeWindow together with the screen density and the descriptor. Without a policy, the content
 * is placed directly and the window is never resized.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.crystal.WindowDescriptor

@Composable
internal fun WindowContent(win: WindowInfo, descriptor: WindowDescriptor) {
  Column {
    Row(verticalAlignment = Alignment.Top) {
      WindowHeader(win)
    }
    Row(verticalAlignment = Alignment.Top) {
      val growPolicy = win.growPolicy
      if (growPolicy != null) {
        val density = LocalDensity.current
        // Let the content measure unbounded in the grow directions; the window is resized to the result.
        val c = when {
          // Both axes are tested first, because either single-axis branch would otherwise match a
          // policy that grows both ways.
          growPolicy.isVertical && growPolicy.isHorizontal -> Modifier.wrapContentSize(unbounded = true)
          growPolicy.isVertical -> Modifier.wrapContentHeight(unbounded = true)
          growPolicy.isHorizontal -> Modifier.wrapContentWidth(unbounded = true)
          else -> Modifier
        }
        // Keyed on density, descriptor and policy, so the callback stays the same object across
        // recompositions and is rebuilt only when one of them changes.
        val onPositioned =
          remember(density, descriptor, growPolicy) {
            { coordinates: LayoutCoordinates ->
              resizeWindow(density, descriptor, coordinates, growPolicy)
            }
          }
        Box(modifier = c.onGloballyPositioned(onPositioned), contentAlignment = Alignment.TopStart) {
          win.content(descriptor)
        }
      } else {
        win.content(descriptor)
      }
    }
  }
}
