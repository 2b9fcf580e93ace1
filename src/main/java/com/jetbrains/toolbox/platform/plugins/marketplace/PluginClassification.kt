/*
 * Classifies marketplace and installed plugins by kind and third-party status, then passes both
 * values to a prevention policy's check, so the same policy can judge either plugin type.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.prevents

/**
 * Every plugin gets the RemoteDevelopment kind, whatever its contents; the InstalledPlugin
 * overload below does the same.
 */
fun ToolboxPlugin.kind(): PluginKind = PluginKind.RemoteDevelopment

fun InstalledPlugin.kind(): PluginKind = PluginKind.RemoteDevelopment

/**
 * Third-party means not built in and owned by an organization whose name isn't exactly
 * "JetBrains"; a name differing only in case still counts as third-party.
 */
val ToolboxPlugin.isThirdParty: Boolean
  get() = !builtIn && description.organization.name != "JetBrains"

val InstalledPlugin.isThirdParty: Boolean
  get() = !builtin && description.organization.name != "JetBrains"

/** True when this policy blocks [plugin]. */
fun PluginPreventionPolicy.prevents(plugin: ToolboxPlugin): Boolean =
  prevents(plugin.kind(), plugin.isThirdParty)

/** True when this policy blocks [plugin]. */
fun PluginPreventionPolicy.prevents(plugin: InstalledPlugin): Boolean =
  prevents(plugin.kind(), plugin.isThirdParty)
