/*
 * Draws a new-chat icon button inside a HorizontalZebra with 0.5-unit spacing. Clicking it clears
 * the current chat session through the callback that changeDatabase returns.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun NewChatButton(modifier: Modifier = Modifier, enabled: Boolean = true) {
    val padding = 0.5.unit
    // Remembered so the same source survives recomposition and clickable can track press and hover
    // state for the indication across frames.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = rememberDefaultIndication()
    val onClick = changeDatabase {
        ChatCommonStateEntity.setCurrentSession(null)
    }
    // Padding comes after clickable, so the padded area is part of the hit target. When enabled is
    // false, clicks are ignored.
    val buttonModifier = modifier.clickable(enabled, defaultIndication = indication, interactionSource = interactionSource, onClick = onClick).padding(DefaultClickablePadding)

    HorizontalZebra(
        padding,
        buttonModifier,
    ) {
        Image(Images.buttons.newChat, contentDescription = "New chat")
    }
}
