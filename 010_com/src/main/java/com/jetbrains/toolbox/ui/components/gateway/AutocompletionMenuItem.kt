/*
 * Autocompletion entry with a group and a required click action, which cannot have a delete
 * action.
 */
package com.jetbrains.toolbox.ui.components.gateway

data class AutocompletionMenuItem(
    override val text: String,
    override val grouping: AutocompletionDelimiter?,
    override val onClick: () -> Unit,
) : AutocompletionItem {
    /**
     * Typed Nothing?, so it can only ever hold null.
     */
    override var onDelete: Nothing? = null
        private set
}
