package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

/**
 * Provides access to tool's settings.
 */
interface MetadataProvider {
    /**
     * Returns the tool settings.
     */
    fun getMetadata(): ToolboxSettings
}
