package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

// An expandable section that draws a clickable header row and shows its content only while expanded.
@Composable
private fun Expandable(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // Starts collapsed; remember keeps the flag across recompositions but not after this section
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }

    // The whole full-width row toggles the section, not just the header's own bounds.
    Row(
        Modifier.fillMaxWidth().cursor(PointerIcon.Hand).clickable { expanded = expanded.not() },
        Arrangement.Start,
        Alignment.Top,
    ) { Box(Modifier.padding(horizontal = 1.unit, vertical = 1.unit), Alignment.TopStart) { header() } }

    // Content is composed only while expanded, so collapsing removes it from composition and any
    // state it remembers is reset on the next expand.
    if (expanded) content()
}
