package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

/**
 * The decorative artwork behind the APP subscription: the art is not in the
 * program's sources, so a plain placeholder shape stands in its place, at the top start of the
 * box the caller lays it in.
 */
@Composable
fun AppBackground() = SubscriptionBackgroundPlaceholder()

/**
 * The decorative artwork behind the DUL subscription; a placeholder shape as for
 * [AppBackground].
 */
@Composable
fun DulBackground() = SubscriptionBackgroundPlaceholder()

@Composable
private fun SubscriptionBackgroundPlaceholder() {
    Box(Modifier.size(20.unit).background(LocalContentColor.current.copy(alpha = 0.06f), CircleShape))
}
