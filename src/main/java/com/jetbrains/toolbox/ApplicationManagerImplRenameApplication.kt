package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Sets the custom name of an application; an empty name clears it.
 */
class ApplicationManagerImplRenameApplication(private val customName: String) {

    operator fun invoke(settings: ChannelSettings) {
        val isBlank = customName.isEmpty()
        if (isBlank) {
            settings.customName = null
        } else {
            settings.customName = customName
        }

    }

}
