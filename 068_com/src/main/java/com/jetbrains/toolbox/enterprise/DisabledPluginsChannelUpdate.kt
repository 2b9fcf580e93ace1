/*
 * Applies enterprise disabled-plugin options to channel settings through a function object that
 * overwrites both plugin ID lists on each call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class DisabledPluginsChannelUpdate(private val opts: EnterpriseSettingsResponse.DisabledPluginOptions) : (ChannelSettings) -> Unit {

  override fun invoke(settings: ChannelSettings) {
    // Each call replaces both fields outright rather than merging them with earlier values.
    settings.enterpriseDisabledPluginIds = opts.disabledPluginIds
    settings.enterpriseNotDisabledPluginIds = opts.notDisabledPluginIds
  }
}
