package com.jetbrains.toolbox.interop

import okio.Path

/**
 * Service for interacting with Windows Registry.
 */
interface Win32Registry {
    /**
     * Reads value from the registry. Returns null if the subkey or value name do not exist.
     */
    fun readValue(hive: Hive, subKey: String, valueName: String, wow64: Boolean = false): String?

    /**
     * Sets registry value
     */
    fun writeValue(hive: Hive, subKey: String, valueName: String, value: String, wow64: Boolean = false)

    /**
     * Sets registry value
     */
    fun writeValue(hive: Hive, subKey: String, valueName: String, value: Int, wow64: Boolean = false)

    /** Deletes a key and all subkeys including all values. It is no-op if the subkey does not exist */
    fun deleteKeyRecursively(hive: Hive, subKey: String)

    /** Deletes a key and all values. Throws if it has subkeys. It is no-op if the key does not exist */
    fun deleteKey(hive: Hive, subKey: String)

    /** Deletes value by a given name. It is no-op if the subkey and valueName do not exist */
    fun deleteValue(hive: Hive, subKey: String, valueName: String)

    /** Returns a list of subkeys for the given subkey. */
    fun listKeys(hive: Hive, subKey: String, recursive: Boolean = false): List<String>

    /** Returns a list of values for the given subkey. */
    fun listValues(hive: Hive, subKey: String, recursive: Boolean = false): List<String>

    /**
     * Loads and holds a registry hive into a predefined id like the HKEY_PERFORMANCE_DATA
     *
     * @param path path to the registry hive on the disk
     * @return An AppKey instance which can later be used in read or write operation
     */
    fun loadAppKey(path: Path): Hive.AppKey?

    /**
     * Closes a registry hive opened with [loadAppKey]
     */
    fun closeKey(key: Hive.AppKey)


    /**
     * A closed set of the two fixed root keys plus handles from loadAppKey, so a when over Hive
     * needs no else branch.
     */
    sealed interface Hive {
        // HKLM is machine-wide and HKCU belongs to the current user.
        data object HKLM : Hive {
            override fun toString() = "HKLM"
        }

        data object HKCU : Hive {
            override fun toString() = "HKCU"
        }

        /**
         * A predefined handle in Windows. For example HKEY_PERFORMANCE_DATA
         *
         * This can be registered with [loadAppKey] operation which allows the program
         * to use it directly without opening it.
         */
        data class AppKey(val hkey: Long) : Hive
    }
}
