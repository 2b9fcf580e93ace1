/*
 * Callback that assigns the captured string to the directory property of ToolboxSettings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class ApplyStringAction(private val value: String) : Function1<ToolboxSettings, Unit> {
    override fun invoke(settings: ToolboxSettings) {
        settings.directory = value
    }
}
