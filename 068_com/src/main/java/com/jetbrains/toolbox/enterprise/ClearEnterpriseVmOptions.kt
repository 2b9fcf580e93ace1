/*
 * A settings action that removes any enterprise VM options from a channel.
 */
package com.jetbrains.toolbox.enterprise

internal object ClearEnterpriseVmOptions : (com.jetbrains.toolbox.datamodel.ChannelSettings) -> Unit {
  override fun invoke(settings: com.jetbrains.toolbox.datamodel.ChannelSettings) {
    settings.enterpriseVmOptions = null
  }
}
