package com.jetbrains.toolbox.resharper

/**
 * Stores the ReSharper hive (the name of the Visual Studio instance set it is installed into) of
 * each extension.
 */
interface HiveStorage<E> {
  /**
   * Returns null when no hive is stored for the extension.
   */
  suspend fun getStoredHive(extension: E): String?
  suspend fun storeHive(extension: E, hive: String)
}
