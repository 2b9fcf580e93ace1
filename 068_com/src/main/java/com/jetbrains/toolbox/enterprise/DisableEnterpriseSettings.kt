package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Clears the enterprise VM options in the settings model.
 */
internal object DisableEnterpriseSettings : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.enterpriseVmOptions = null
    }
}
