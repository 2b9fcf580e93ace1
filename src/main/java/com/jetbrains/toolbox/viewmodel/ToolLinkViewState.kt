package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * One link of a tool: its type picks the icon, text and url are shown and opened.
 */
public data class ToolLinkViewState(
    public val toolId: ApplicationType,
    public val type: String,
    public val text: String,
    public val url: String,
) {
}
