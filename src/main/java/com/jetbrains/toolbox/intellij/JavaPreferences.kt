package com.jetbrains.toolbox.intellij

import java.util.Base64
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

  fun remove(node: String, key: String) {
    val preferences = node(node)
    preferences.remove(key)
    preferences.flush()
  }

  /** The keys under which the signed-in account's id and its id token are shared with the IDEs (stored encoded). */
  const val userIdKeyName = "account_uid"
  const val idTokenKeyName = "id_token"

  /** Writes [value] Base64-encoded under [key] of the root node. */
  fun writeEncodedJavaPreference(key: String, value: String) =
    write("", key, Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8)))

  fun removeEncodedJavaPreference(key: String) = remove("", key)

  private fun node(node: String): Preferences =
    Preferences.userRoot().node("jetbrains").node(node.lowercase(Locale.ROOT))
}
