package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The IntelliJ platform data of a feed item: product code, VM options, default directories,
 * recent-project configurations, localization plugins, ...
 */
@Serializable
data class IntelliJPlatformData(
  @SerialName("product_code") val productCode: IntelliJProductCode = IntelliJProductCode(""),
  val vmoptions: String = "",
  @SerialName("vmoptions_content") val vmoptionsContent: String = "",
  @SerialName("user_vmoptions_path") val userVmOptions: String = "",
  @SerialName("incompatible_vmoptions") val incompatibleVmoptions: List<String> = emptyList(),
  @SerialName("default_xmx") val defaultXmx: String = "",
  @SerialName("startup_wm_class") val startupWmClass: String = "",
  @SerialName("shell_script_name") val shellScriptName: String? = null,
  val config: List<IntelliJConfiguration> = emptyList(),
  @SerialName("default_config_directories") val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
  @SerialName("directory_patterns") val directoryPatterns: List<String> = emptyList(),
  @SerialName("java_path") val javaPath: String = "",
  @SerialName("localization_plugins") val localizationPlugins: Map<String, LocalizationPluginInfo> = emptyMap(),
)
