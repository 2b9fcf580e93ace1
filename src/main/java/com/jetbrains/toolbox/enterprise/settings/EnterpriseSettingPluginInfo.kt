package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * The setting read as the id of a plugin.
 */
fun EnterpriseSetting.toEnterpriseSettingWithPluginInfo(): EnterpriseSettingWithPluginInfo =
  EnterpriseSettingWithPluginInfo(PluginId(value), forced, description)
