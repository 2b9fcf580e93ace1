/*
 * Draws an LLM identifier as a pill-shaped chip holding the provider's icon, when one exists,
 * followed by the pointer's display text. Both sit in a horizontal row with a fixed gap, are
 * centred vertically and share one text baseline, on a background colour that follows the theme.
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

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
internal fun LLMChip(llmPointer: LLMPointer, modifier: Modifier = Modifier) {
  HorizontalZebra(
    interval = ChipInterval,
    modifier = modifier.background(color = ChipBackground.current, shape = RoundedCornerShape(50)).padding(ChipPadding),
    alignment = Alignment.CenterVertically
  ) {
    // When getIcon yields null the chip shows only the text, and the spacing before the icon
    // disappears with it.
    llmPointer.provider.getIcon()?.let {
      alignedByBaseline {
        llmChipIcon(it)
      }
    }
    Text(text = llmPointer.display, modifier = Modifier.alignByBaseline())
  }
}

private val ChipInterval = 0.75.unit
internal val ChipIconSize = 2.unit
private val ChipPadding = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit)
private val ChipBackground = ThemeColor(
  light = CrystalPalette.Grays.black6,
  dark = CrystalPalette.Grays.white7,
  null
)
