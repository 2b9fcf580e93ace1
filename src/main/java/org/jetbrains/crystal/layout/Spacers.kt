package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Empty horizontal space of the given width.
 */
@Composable
fun HSpacer(width: Dp) = Spacer(Modifier.width(width))

/**
 * Empty vertical space of the given height.
 */
@Composable
fun VSpacer(height: Dp) = Spacer(Modifier.height(height))

/** Horizontal spacers: `H.Spacer(width)` is [HSpacer]. */
object H {
    @Composable
    fun Spacer(width: Dp) = HSpacer(width)
}

/** Vertical spacers: `V.Spacer(height)` is [VSpacer]. */
object V {
    @Composable
    fun Spacer(height: Dp) = VSpacer(height)
}
