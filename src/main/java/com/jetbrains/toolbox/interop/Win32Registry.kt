package com.jetbrains.toolbox.interop

import okio.Path

/**
 * Abstraction over the Win32 registry operations we support.
 *
 */
interface Win32Registry {
  /**
   * Registry roots the operations can be applied to.
   */
  sealed interface Hive {
    /**
     * HKEY_LOCAL_MACHINE
     */
    data object HKLM : Hive {
      /**
       * The override pins the text to the short form HKLM rather than the full root name.
       */
      override fun toString(): String {
        return "HKLM"
      }
    }

    /**
     * HKEY_CURRENT_USER
     */
    data object HKCU : Hive {
      override fun toString(): String {
        return "HKCU"
      }
    }

    /**
     * Private app hive identified by its native key handle
     * @see Win32Registry.loadAppKey
     */
    data class AppKey(
      val hkey: Long,
    ) : Hive
  }

  /**
   * wow6432 defaults to false and is passed through unchanged to Win32Integration.
   */
  fun readValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): String?

  fun writeValue(
    hkey: Hive,
    subKey: String,
    valueName: String,
    value: String,
    wow6432: Boolean = false,
  )

  fun readIntValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): Int?

  fun writeIntValue(
    hkey: Hive,
    subKey: String,
    valueName: String,
    value: Int,
    wow6432: Boolean = false,
  )

  /**
   * Unlike the read, write and list operations, the three delete operations take no wow6432 flag.
   */
  fun deleteKeyRecursively(hkey: Hive, subKey: String)

  fun deleteKey(hkey: Hive, subKey: String)

  fun deleteValue(hkey: Hive, subKey: String, valueName: String)

  fun listKeys(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String>

  fun listValues(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String>

  /**
   * Returns null when the file cannot be loaded. A returned handle belongs to the caller and must
   * be released with closeKey.
   */
  fun loadAppKey(file: Path): Hive.AppKey?

  fun closeKey(hkey: Hive.AppKey)

  /**
   * Watch changes to a registry value.
   *
   * Cancel the watch by closing the returned handle.
   *
   * @param hkey       the root hive
   * @param subKey     sub-key path under the hive
   * @param valueName  value to watch
   * @param callback   invoked with the value of the watched entry
   * @return an [java.lang.AutoCloseable] that stops the watcher when closed
   */
  fun watchValue(
    hkey: Hive,
    subKey: String,
    valueName: String,
    callback: (String?) -> Unit,
  ): AutoCloseable

  /**
   * Watch changes to an integer registry value.
   *
   * Cancel the watch by closing the returned handle.
   *
   * @param hkey       the root hive
   * @param subKey     sub-key path under the hive
   * @param valueName  value to watch
   * @param callback   invoked with the value of the watched entry
   * @return an [java.lang.AutoCloseable] that stops the watcher when closed
   */
  fun watchIntValue(
    hkey: Hive,
    subKey: String,
    valueName: String,
    callback: (Int?) -> Unit,
  ): AutoCloseable

}
