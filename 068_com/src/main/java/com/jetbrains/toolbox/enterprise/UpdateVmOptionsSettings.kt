package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Sets provided vm options to the toolbox settings model.
 */
internal class UpdateVmOptionsSettings(private val vmOptions: EnterpriseSettingsResponse.VmOptions) :
    (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.enterpriseVmOptions = vmOptions.vmOptionsToAdd
    }
}
