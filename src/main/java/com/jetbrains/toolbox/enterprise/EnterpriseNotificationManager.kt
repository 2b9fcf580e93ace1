package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Keeps, for each tool instance, the plugins the enterprise configuration installed into it and when.
 */
class EnterpriseNotificationManager(private val clock: Clock) {
  private val installedPlugins = mutableMapOf<ToolInstance, MutableList<Pair<PluginInfo, Instant>>>()

  @Synchronized
  fun addInstalledPluginInfo(toolInstance: ToolInstance, pluginInfo: PluginInfo) {
    installedPlugins.getOrPut(toolInstance) { mutableListOf() } += pluginInfo to clock.now()
  }
}
