/*
 * Renders an LLM pointer as a pill-shaped chip: the provider's icon, if one exists, followed by
 * the pointer's display text in a horizontal row. Spacing, padding and a gray background chosen
 * from two palette shades come from the private values below.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.llm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.ui.getIcon
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun LLMChip(llmPointer: LLMPointer, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so each corner radius is half the height and the
    // ends come out fully rounded.
    HorizontalZebra(
        interval = ChipInterval,
        modifier = modifier
            .background(ChipBackground.current, RoundedCornerShape(50))
            .padding(ChipPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When the provider has no icon, the chip holds only the text.
        getIcon(llmPointer.provider)?.let {
            alignedByBaseline {
                Icon(
                    icon = it,
                    width = ChipIconSize,
                    height = ChipIconSize
                )
            }
        }
        // Baseline alignment keeps the text in line with the icon wrapped in alignedByBaseline.
        Text(llmPointer.display, modifier = Modifier.alignByBaseline())
    }
}

private val ChipInterval = 0.75.unit

private val ChipPadding = PaddingValues(1.unit, 0.5.unit)

/**
 * Built once and read through current on each composition.
 */
private val ChipBackground = kotlin.run {
    val shades = CrystalPalette.Grays
    ThemeColor(shades.black6, shades.white7)
}

val ChipIconSize = 2.unit
