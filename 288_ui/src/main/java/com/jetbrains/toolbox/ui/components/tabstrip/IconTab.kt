/*
 * Renders a clickable tab that shows a single icon with an optional badge. The tab's hover state
 * and the selected flag together choose the icon color, and the badge is drawn over the icon's
 * top-end corner.
 */
package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.components.mainmenu.DefaultBadgeSize
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

val IconTabIconSize = 2.unit

/**
 * The container is half a unit larger than the 2-unit icon.
 */
private val IconTabIconContainerSize = 2.5.unit

val IconTabIconColor: ThemeColor = CrystalPalette.General.secondaryIcon

val IconTabIconHoverColor: ThemeColor = CrystalPalette.General.primaryIcon

/**
 * The color defaults read the theme's current values at composition.
 */
@Composable
public fun IconTab(
    iconKey: ImageKey,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    badge: Badge = Badge.None,
    color: Color = IconTabIconColor.current,
    hoverColor: Color = IconTabIconHoverColor.current,
    onClick: () -> Unit,
) {
    // Tab passes its hover state into the content lambda.
    Tab(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        isFocusable = true,
    ) { hovered ->
        val iconColor = if (hovered || selected) hoverColor else color
        // A selected but unhovered tab still gets hoverColor, so selection looks like a permanent
        // hover.
        WithBadge(
            badge = badge,
            badgeSize = DefaultBadgeSize,
            alignment = BadgeAlignment.TopEnd
        ) {
            Icon(
                iconKey = iconKey,
                size = IconTabIconSize,
                color = iconColor,
                containerSize = IconTabIconContainerSize
            )
        }
    }
}
