/*
 * Renders one avatar per BadgeAlignment value, each wrapped in a notification badge placed at that
 * alignment, so the placements can be compared side by side.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

@Composable
fun RowScope.BadgeAlignments() {
    for (alignment in BadgeAlignment.entries) {
        WithBadge(
            alignment = alignment,
            badge = Badge.Notification
        ) {
            // Each avatar is labelled with its alignment's toString, which for an enum is the
            // constant name unless overridden.
            Avatar(alignment.toString(), shape = MaterialTheme.shapes.small)
        }
    }
}
