/*
 * Draws small pill labels. Badge rounds and pads a colored box and sets LocalContentColor for its
 * slot. BadgeText reads that color back, so text placed in a Badge takes the badge's content color
 * without passing it again.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.geometry.unit

/** A small label on a colored pill, such as "In progress" or "New". */
@Composable
fun Badge(
    contentColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    text: @Composable () -> Unit,
) {
    // The background comes before the padding, so the rounded fill also covers the padding:
    // corners of 0.5 units around 0.75 units of horizontal and 0.25 units of vertical padding.
    Box(
        modifier
            .background(backgroundColor, RoundedCornerShape(0.5.unit))
            .padding(horizontal = 0.75.unit, vertical = 0.25.unit),
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            text()
        }
    }
}

/** The text of a [Badge], in the badge's content color. */
@Composable
fun BadgeText(text: String) {
    Text(text, style = MaterialTheme.typography.caption, color = LocalContentColor.current)
}
