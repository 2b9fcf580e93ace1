/*
 * Overwrites a channel's enterprise VM options with the response's options to add, replacing any
 * earlier value.
 */
package com.jetbrains.toolbox.enterprise

internal class UpdateEnterpriseVmOptions(
  private val vmOptions: EnterpriseSettingsResponse.VmOptions,
) : (com.jetbrains.toolbox.datamodel.ChannelSettings) -> Unit {
  override fun invoke(settings: com.jetbrains.toolbox.datamodel.ChannelSettings) {
    settings.enterpriseVmOptions = vmOptions.vmOptionsToAdd
  }
}
