/*
 * Holds theme settings whose fields all have defaults, with window_mode defaulting to whatever
 * PlatformInfo2.isLinux() returns.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.PlatformInfo2

@Serializable
data class ThemeSettings(
  val title: String = "",
  @SerialName("window_mode")
  val windowMode: Boolean = PlatformInfo2.isLinux(),
  val theme: Theme = Theme.Light
)
