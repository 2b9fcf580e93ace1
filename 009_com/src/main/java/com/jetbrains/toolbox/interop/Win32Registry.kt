/*
 * Windows registry operations limited to the HKLM and HKCU hives: reading a value with optional
 * expansion, writing string or integer values, deleting keys or values, and listing subkeys or
 * value names, optionally recursively.
 */
package com.jetbrains.toolbox.interop

interface Win32Registry {
    enum class Hive {
        HKLM,
        HKCU,
    }
    fun readValue(hive: Hive, key: String, name: String, expand: Boolean = false): String?
    fun writeValue(hive: Hive, key: String, name: String, value: String, force: Boolean = false)
    fun writeValue(hive: Hive, key: String, name: String, value: Int, force: Boolean = false)
    fun deleteKeyRecursively(hive: Hive, key: String)
    fun deleteKey(hive: Hive, key: String)
    fun deleteValue(hive: Hive, key: String, name: String)
    fun listKeys(hive: Hive, key: String, recursive: Boolean = false) : List<String>
    fun listValues(hive: Hive, key: String, recursive: Boolean = false) : List<String>
}
