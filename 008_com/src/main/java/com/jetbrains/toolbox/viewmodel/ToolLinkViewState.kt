package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * The constructor is private, so instances can only be created inside this class.
 */
public data class ToolLinkViewState private constructor(
    public val toolId: ApplicationType,
    public val type: String,
    public val text: String,
    public val url: String,
) {
}
