/*
 * Holds the preference key, registry value name and resource file name that the agreement manager
 * reads and writes.
 */
package com.jetbrains.toolbox

data class EuaConfig(val javaPrefsKeyName: String, val registryKeyName: String, val fileName: String)
