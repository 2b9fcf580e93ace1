package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.StateFlow

/**
 * Lets callers reach the tools and builds facade through a single property.
 */
interface AvailableToolProvider {
    val facade: AvailableToolsFacade

    /** The current snapshot of the available tools. */
    val state: StateFlow<AvailableTools>
}
