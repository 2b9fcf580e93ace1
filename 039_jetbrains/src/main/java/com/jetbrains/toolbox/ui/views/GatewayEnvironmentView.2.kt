/*
 * Fills the available space with a single centered, localized secondary-text message asking the
 * user to reconnect.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.SecondaryText

// Centered message shown when the environment's content is unavailable.
@Composable
private fun ContentUnavailable() {
    // fillMaxSize lets Center alignment place the message in the middle of the parent's whole
    // area.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The text comes from the nearest enclosing LocalI18n provider.
        SecondaryText(LocalI18n.current.tr("Content unavailable. Try to reconnect"))
    }
}
