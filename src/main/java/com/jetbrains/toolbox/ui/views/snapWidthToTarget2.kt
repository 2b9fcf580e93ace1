/*
 * Moves the width animatable instantly to the target pixel value; since it suspends, it must run
 * in a coroutine.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapWidthToTarget2(widthAnimPx: Animatable<Float, AnimationVector1D>, targetPx: Float) {
  widthAnimPx.snapTo(targetPx)
}
