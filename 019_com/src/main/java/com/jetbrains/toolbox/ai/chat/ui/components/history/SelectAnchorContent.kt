/*
 * Shows selectedItem's title as the history selector's anchor label only when both sessions are
 * non-null. Otherwise it shows the fixed "History" label.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity

internal class SelectAnchorContent(private val selected: ChatSessionEntity?, private val selectedItem: ChatSessionEntity?) {
    @Composable
    context(RowScope) operator fun invoke() {
        ChatTitle(title = if (selected != null && selectedItem != null) {
            selectedItem.title
        } else {
            "History"
        })
    }
}
