/*
 * A read-only plugin contract exposing its id, display name, icon, description and a built-in
 * flag.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.toolbox.platform.image.internal.Image

interface ToolboxPlugin {
    val xmlId: PluginId
    val name: String
    val icon: Image
    val builtIn: Boolean
    val description: PluginDescription
}
