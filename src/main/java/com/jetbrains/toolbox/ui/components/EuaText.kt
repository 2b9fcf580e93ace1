/*
 * Shows a fixed agreement heading above the given text inside a scrollable column, wrapped in a
 * top-start aligned column that takes the caller's modifier.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn

import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE

@Composable
fun EuaText(
    text: String,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(0.unit, DEFAULT_BLINKER_SIZE),
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Heading and body both sit inside this container, so the paddings apply to both.
        ScrollableColumn(paddings = paddings) {
            Text("JETBRAINS USER AGREEMENT", style = MaterialTheme.typography.h1)
            // Adds one unit of space on the end side of the body text only.
            SimpleHtmlView(text, Modifier.padding(end = 1.unit))
        }
    }
}
