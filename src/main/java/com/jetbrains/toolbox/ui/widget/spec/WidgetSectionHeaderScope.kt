/*
 * Records a section header's configuration through DSL calls; each call overwrites the stored
 * value, so the last call wins, and a field stays null until it is set.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable

/**
 * Per-section header DSL receiver. Collects the header's title content and
 * an optional leading action.
 */
internal class WidgetSectionHeaderScope {
    internal var key: Any? = null
    internal var onClick: (() -> Unit)? = null
    internal var titleContent: (@Composable () -> Unit)? = null
        private set
    internal var actionSpec: WidgetSectionHeaderAction? = null
        private set
    internal var leadingActionSpec: WidgetSectionHeaderAction? = null
        private set

    /**
     * Calling this again replaces the earlier title content.
     */
    fun title(content: @Composable () -> Unit) {
        titleContent = content
    }

    /**
     * Replaces any earlier leading action, with enabled defaulting to true.
     */
    fun leadingAction(
        enabled: Boolean = true,
        onClick: () -> Unit,
        content: @Composable () -> Unit,
    ) {
        leadingActionSpec = WidgetSectionHeaderAction(enabled, onClick, content)
    }
}
