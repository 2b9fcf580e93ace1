/*
 * Draws sidebar separators as a themed divider, optionally followed by a one-line caption that
 * expands or collapses with the sidebar mode. The caption reads the mode and its animated flag
 * from LocalSidebarModeSpec. Its text lives in remembered state that a LaunchedEffect updates, and
 * a tooltip is attached only after layout reports overflow.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Used when no provider is present, giving a spec built from SidebarMode.default.
 */
val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Horizontal padding comes first, then vertical.
 */
private val SidebarSeparatorPadding = PaddingValues(0.25.unit, 0.75.unit)

@Composable
private fun SidebarSeparator(modifier: Modifier = Modifier, color: ThemeColor = CrystalPalette.General.secondaryBorder) {
    Divider(
        modifier = modifier,
        color = color.current
    )
}

@Composable
private fun SidebarSeparator(text: String?, modifier: Modifier = Modifier) {
    val modeSpec = LocalSidebarModeSpec.current
    // remember keeps only the first value, with null turned into an empty string, so later text
    // changes arrive solely through the LaunchedEffect below.
    val textState = remember { mutableStateOf(text.orEmpty()) }
    // The caption needs both a non-null text and Full mode; any other mode collapses it.
    val shouldDisplayText = text != null && modeSpec.mode == SidebarMode.Full

    Column(modifier = modifier.padding(SidebarSeparatorPadding)) {
        SidebarSeparator()
        VerticalExpandShrink(shouldDisplayText, modeSpec.animated, Modifier.fillMaxWidth(), Alignment.Top) {
            // onTextLayout sets this flag after each layout, and the recomposition it triggers
            // decides whether TooltipArea gets the text.
            var textHasVisualOverflow by remember { mutableStateOf(false) }

            // The full text is only offered as a tooltip when it does not fit
            TooltipArea(if (textHasVisualOverflow) textState.value else null) {
                Text(
                    text = textState.value,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { textHasVisualOverflow = it.hasVisualOverflow }
                )
            }
        }
    }

    // Keep the last non-null text so it stays visible while the separator collapses
    LaunchedEffect(text) {
        // A null text leaves the stored caption unchanged.
        text?.let { textState.value = it }
    }
}
