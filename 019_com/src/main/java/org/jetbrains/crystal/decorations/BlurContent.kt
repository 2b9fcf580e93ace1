package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.Dp

/** Blurs what this element draws by [radius]. */
fun Modifier.blurContent(radius: Dp): Modifier = blur(radius)
