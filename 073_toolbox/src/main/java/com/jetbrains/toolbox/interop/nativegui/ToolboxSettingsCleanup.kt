/*
 * Cleans settings in place, normalizing project paths first and then removing missing projects, in
 * that order.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.serialization.ToolboxSettings

private object ToolboxSettingsCleanup : (ToolboxSettings) -> Unit {
    override fun invoke(arg: ToolboxSettings) {
        arg.normalizeProjectPaths()
        arg.removeMissingProjects()
    }
}
