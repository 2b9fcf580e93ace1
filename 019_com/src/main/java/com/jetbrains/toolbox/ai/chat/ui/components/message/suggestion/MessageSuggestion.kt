/*
 * Renders one clickable suggestion card: a bordered, padded box showing the suggestion's
 * description above a chip for its model. The card shows a hand cursor and press indication, and
 * passes taps to the caller's onClick.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.suggestion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ai.chat.message.MessageSuggestion
import com.jetbrains.toolbox.ai.chat.ui.components.llm.LLMChip
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun MessageSuggestion(
    suggestion: MessageSuggestion, modifier: Modifier = Modifier, onClick: () -> Unit
) {
    val pointerModifier = modifier.cursor(PointerIcon.Hand)
    // Remembered so the same interaction source survives recomposition; it feeds the press
    // indication set up in clickable on the next line.
    val interactionSource = remember { MutableInteractionSource() }
    val clickable = pointerModifier.clickable(interactionSource, rememberDefaultIndication(1.unit), onClick = onClick)
    // Built from a fresh Modifier and chained after clickable, so the border and the padding after
    // it sit inside the clickable area, while the caller's modifier stays outermost.
    val border = Modifier.border(
        BorderStroke(1.dp, CrystalPalette.General.secondaryBorder.current),
        RoundedCornerShape(1.unit),
    )
    // sizeIn fixes the width at 19.5 units, because the minimum and maximum width are equal. It
    // sets only a 4-unit minimum height, so a long description makes the card taller.
    Box(
        clickable.then(border).padding(2.unit).sizeIn(19.5.unit, 4.unit, 19.5.unit),
        Alignment.TopStart,
    ) {
        VerticalZebra(1.25.unit, Modifier.align(Alignment.CenterStart)) {
            Text(suggestion.description)
            LLMChip(suggestion.model)
        }
    }
}
