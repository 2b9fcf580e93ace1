/*
 * Draws the right-arrow image turned 90 degrees clockwise so it points down; the rotation is
 * outermost, so it also turns whatever the caller's modifier adds.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

internal object MessageRosterIcon {

    @Composable
    operator fun invoke(iconModifier: Modifier) {
        Icon(
            key = GenericImageKeys.ArrowRight,
            modifier = Modifier.rotate(90f).then(iconModifier),
        )
    }
}
