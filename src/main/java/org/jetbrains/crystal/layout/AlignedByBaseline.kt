package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.roundToInt

/**
 * Places content that has no text baseline (an icon, a toggle) in a row aligned by baseline: the
 * content is centred on one line of [style], and that line's baseline is its alignment line.
 */
@Composable
fun RowScope.alignedByBaseline(
    style: TextStyle = LocalTextStyle.current,
    content: @Composable () -> Unit
) {
    val measurer = rememberTextMeasurer()
    val line = remember(style, measurer) { measurer.measure("X", style) }
    val lineHeight = line.size.height
    val baseline = line.firstBaseline
    Box(
        Modifier.alignBy { measured ->
            ((measured.measuredHeight - lineHeight) / 2f + baseline).roundToInt()
        }
    ) {
        content()
    }
}
