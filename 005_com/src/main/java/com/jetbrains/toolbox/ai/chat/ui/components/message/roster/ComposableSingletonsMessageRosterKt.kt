/*
 * Supplies the label for the scroll-to-end control as tagged text whose icon tag is drawn by a
 * right arrow rotated to point down.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText

// Right arrow turned by 90 degrees so that it points down.
private val scrollToEndArrowIcon: @Composable (Modifier) -> Unit = { iconModifier ->
    Icon(GenericImageKeys.arrowRight, modifier = Modifier.rotate(90f).then(iconModifier))
}

/**
 * The tag name inside the text matches the map key arrow-down, which ties that tag to the rotated
 * arrow icon.
 */
internal val scrollToEndLabel: @Composable () -> Unit = {
    TaggedText(
        "[icon]arrow-down[/icon] Scroll to end",
        icons = mapOf("arrow-down" to scrollToEndArrowIcon),
    )
}
