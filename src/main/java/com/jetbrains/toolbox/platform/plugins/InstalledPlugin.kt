/*
 * An installed plugin's name, description, version, icon, id and built-in flag, closeable when no
 * longer used.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image

import java.io.Closeable

interface InstalledPlugin : Closeable {
  val name: String
  val description: PluginDescription
  val version: BuildNumber
  val icon: Image
  val xmlId: PluginId
  val builtin: Boolean

  /**
   * Joins the id and version with a colon, for readable output.
   */
  val readable: String
    get() = "${xmlId}:${version}"
}
