/*
 * Snaps the width animatable to the target pixel value, cancelling any animation already in
 * progress.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapWidthToTarget3(widthAnimPx: Animatable<Float, AnimationVector1D>, targetPx: Float) {
  widthAnimPx.snapTo(targetPx)
}
