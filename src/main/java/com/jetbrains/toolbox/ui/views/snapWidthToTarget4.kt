/*
 * Jumps the width animatable to the given target pixels immediately, so later animations start
 * from there.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapWidthToTarget4(widthAnimPx: Animatable<Float, AnimationVector1D>, targetPx: Float) {
  widthAnimPx.snapTo(targetPx)
}
