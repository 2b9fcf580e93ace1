package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * The IntelliJ properties of one build, taken from the feed item's platform data.
 */
@Serializable
data class IntelliJBuildProperties(
  val userVmOptions: String = "",
  val incompatibleVmoptions: Set<String> = emptySet(),
  val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
  val localizationPlugins: Map<String, LocalizationPluginInfo> = emptyMap(),
)
