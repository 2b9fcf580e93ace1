/*
 * Holds the preference key, registry value name, resource file name and EAP flag.
 */
package com.jetbrains.toolbox

data class EuaConfig(
  val javaPrefsKeyName: String,
  val registryKeyName: String,
  val fileName: String,
  val isEap: Boolean
)
