package com.jetbrains.toolbox.intellij

import java.util.Locale
import java.util.prefs.Preferences

/**
 * The Java user preferences that Toolbox shares with the IDEs, under the "jetbrains" node.
 */
object JavaPreferences {
  fun read(node: String, key: String): String? = node(node).get(key, null)

  fun write(node: String, key: String, value: String) {
    val preferences = node(node)
    preferences.put(key, value)
    preferences.flush()
  }

  private fun node(node: String): Preferences =
    Preferences.userRoot().node("jetbrains").node(node.lowercase(Locale.ROOT))
}
