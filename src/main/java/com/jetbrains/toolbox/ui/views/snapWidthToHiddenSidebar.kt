/*
 * Jumps the width animatable straight to the hidden-sidebar pixel width, stopping any running
 * animation.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapWidthToHiddenSidebar(widthAnimPx: Animatable<Float, AnimationVector1D>, hiddenSidebarWidthPx: Float) {
  widthAnimPx.snapTo(hiddenSidebarWidthPx)
}
