/*
 * Shows one avatar for each BadgeAlignment entry, each wrapped with a notification badge at that
 * alignment, so every badge position can be compared side by side in the row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

internal val KitchenSinkBadgeRow: @Composable (RowScope.() -> Unit) =
  {
    BadgeAlignment.entries.forEach { alignment ->
      WithBadge(Badge.Notification, alignment = alignment) {
        // The alignment's string form is used as the avatar text, which labels the position that
        // each badge shows.
        Avatar(alignment.toString(),
               shape = MaterialTheme.shapes.small)
      }
    }
  }
