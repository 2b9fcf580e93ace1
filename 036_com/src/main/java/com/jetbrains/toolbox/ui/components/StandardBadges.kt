/*
 * Supplies two ready-made badge composables in a singleton object: a fixed pink "New" label, and a
 * green info badge with a tooltip that tints itself on hover and opens a licence page on click.
 * Each badge applies the caller's modifier after its own test tag and handlers.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Some standard badges.
 */
object StandardBadges {

    /**
     * Marks something as new.
     */
    @Composable
    fun New(modifier: Modifier = Modifier) {
        Badge(
            backgroundColor = BadgeColors.Background.pink.current,
            contentColor = BadgeColors.Content.white.current,
            modifier = Modifier.testTag("New").then(modifier),
        ) {
            // Unlike the labels in Free, this text is not passed through i18n.tr.
            BadgeText("New")
        }
    }

    /**
     * Non-commercial use badge; a primary click opens the licence page.
     */
    @Composable
    fun Free(modifier: Modifier = Modifier) {
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current
        // Remembered per badge instance; the hoverable enter and exit callbacks flip it, and
        // recomposition recolours the background.
        var hovered by remember { mutableStateOf(false) }
        // On hover, the palette hover colour is composited over the green, so a translucent hover
        // colour shades the green rather than replacing it.
        val colorBorder = if (hovered) CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current) else BadgeColors.Background.green.current
        // The click matcher accepts only the primary mouse button, so other buttons do not open
        // the URI.
        InfoBadge(
            backgroundColor = colorBorder,
            contentColor = BadgeColors.Content.green.current,
            modifier = Modifier.hoverable(onEnter = { hovered = true }, onExit = { hovered = false })
                .testTag("Non-commercial: free")
                .onClick(
                    matcher = PointerMatcher.mouse(PointerButton.Primary),
                ) { uriHandler.openUri("https://licensing.example/non-commercial") }
                .then(modifier),
            tooltipText = i18n.tr("This IDE is free to use for non-commercial purposes"),
        ) {
            BadgeText(i18n.tr("Free non-commercial use"))
        }
    }
}
