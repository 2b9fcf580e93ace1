package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

// An empty name clears the custom name.
internal fun applyCustomName(customName: String): (ChannelSettings) -> Unit = { settings ->
    settings.customName = customName.ifEmpty { null }
}
