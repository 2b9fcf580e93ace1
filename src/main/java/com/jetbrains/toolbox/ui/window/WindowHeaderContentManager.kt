package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the content shown in the custom window header.
 * The default content set by [updateDefaultContent] is reset when the calling composable is disposed.
 */
class WindowHeaderContentManager {
    private var defaultContent by mutableStateOf<(@Composable () -> Unit)>(EMPTY)
    private var contentImpl by mutableStateOf<(@Composable () -> Unit)?>(null)

    /**
     * Compared by reference to EMPTY, so any other empty lambda still counts as content.
     */
    val hasAnyContent get() = contentImpl != null || defaultContent != EMPTY
    /**
     * A non-null contentImpl always wins over the default.
     */
    val content: @Composable () -> Unit get() = contentImpl ?: defaultContent

    @Composable
    fun updateDefaultContent(newContent: @Composable () -> Unit) {
        // Keyed on Unit, so only the first newContent is applied, one frame after composition. Later
        // changes are ignored.
        LaunchedEffect(Unit) {
            defaultContent = newContent
        }
        DisposableEffect(Unit) {
            onDispose {
                // Resets unconditionally, even if another caller has set a default since.
                defaultContent = EMPTY
            }
        }
    }

    companion object {
        internal val EMPTY = @Composable {}
    }
}
