package com.jetbrains.toolbox.tools.provider

/**
 * Lets callers reach the tools and builds facade through a single property.
 */
interface AvailableToolProvider {
    val facade: AvailableToolsFacade
}
