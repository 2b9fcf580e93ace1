/*
 * Sets the width animatable to the proposed pixel width at once, without animating.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapWidthToProposed(widthAnimPx: Animatable<Float, AnimationVector1D>, proposedPx: Float) {
  widthAnimPx.snapTo(proposedPx)
}
