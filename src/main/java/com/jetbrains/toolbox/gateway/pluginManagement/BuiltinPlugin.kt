/*
 * Holds the record of a plugin that ships inside the app and exposes it through the ToolboxPlugin
 * interface. toExtensionJson turns one record into an ExtensionJson manifest, building Meta from
 * the name, the description text and the background colors, which default to
 * unknownBackgroundColors.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.gateway.Meta
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.maximumCompatibleVersion
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors

/**
 * A plugin bundled with the app rather than downloaded. builtIn is always true.
 */
data class BuiltinPlugin(
  override val xmlId: PluginId,
  override val name: String,
  override val description: PluginDescription,
  val version: BuildNumber,
  override val icon: Image,
  val entrypoint: String,
  val backgroundColors: BackgroundColors = unknownBackgroundColors,
) : ToolboxPlugin {
  /**
   * This getter is declared in the body, not the primary constructor, so it takes no part in the
   * data class's equals, hashCode, copy or toString.
   */
  override val builtIn: Boolean
    get() = true


  /**
   * The exported version is the app's Build.buildNumber, not the version property. Vendor details
   * are fixed values.
   */
  fun toExtensionJson(): ExtensionJson {
    // Meta takes only the plain description text. The organization, authors and source URL in
    // PluginDescription are left out, and apiVersion is maximumCompatibleVersion for every
    // builtin.
    return ExtensionJson(
      id = xmlId,
      version = Build.buildNumber,
      meta = Meta(
        readableName = name,
        description = description.description,
        vendor = "JetBrains",
        url = "https://jetbrains.com/",
        backgroundColors = backgroundColors,
      ),
      apiVersion = maximumCompatibleVersion
    )
  }
}
