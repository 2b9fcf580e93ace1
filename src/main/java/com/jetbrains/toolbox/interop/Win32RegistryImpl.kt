/*
 * Implements Win32Registry mostly by forwarding hive, key and value operations to
 * Win32RegistryHelper, passing each Hive's native hkey handle through unchanged. Private
 * application hives are handled directly with JNA calls into Advapi32. loadAppKey opens a hive
 * file read-only and wraps the native handle as a plain number in Hive.AppKey. closeKey turns that
 * number back into an HKEY to release it, so each handle returned by loadAppKey stays open until
 * closeKey is called with it.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.win.Win32RegistryHelper
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import okio.Path
import org.tinylog.kotlin.Logger

internal class Win32RegistryImpl : Win32Registry {

  /**
   * The caller's wow6432 choice is passed unchanged to the helper.
   */
  override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): String? =
    Win32RegistryHelper.readRegValue(hkey.hkey, subKey, valueName, wow6432)

  override fun writeValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean) {
    Win32RegistryHelper.writeRegValue(hkey.hkey, subKey, valueName, value, wow6432)
  }

  override fun readIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): Int? =
    Win32RegistryHelper.readRegIntValue(hkey.hkey, subKey, valueName, wow6432)

  override fun writeIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean) {
    Win32RegistryHelper.writeRegIntValue(hkey.hkey, subKey, valueName, value, wow6432)
  }

  /**
   * Unlike reads, writes and listings, the delete methods pass no wow6432 flag to the helper.
   */
  override fun deleteKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
    Win32RegistryHelper.deleteRegKeyRecursively(hKey.hkey, subKey)
  }

  override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) {
    Win32RegistryHelper.deleteRegKey(hkey.hkey, subKey)
  }

  override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
    Win32RegistryHelper.deleteRegValue(hkey.hkey, subKey, valueName)
  }

  override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> =
    Win32RegistryHelper.listRegKeys(hkey.hkey, subKey, wow6432)

  override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> =
    Win32RegistryHelper.listRegValues(hkey.hkey, subKey, wow6432)

  override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? {
    val result = WinReg.HKEYByReference()
    // RegLoadAppKey reports failure through a status code rather than an exception. The two
    // trailing zeros are the options and reserved arguments. KEY_READ makes the handle read-only.
    val status = Advapi32.INSTANCE.RegLoadAppKey(file.toString(), result, WinNT.KEY_READ, 0, 0)
    return if (status == WinError.ERROR_SUCCESS) {
      // Only the raw native address is stored, so AppKey carries no JNA type. Any non-success
      // status becomes null, and the status itself is neither returned nor logged.
      Win32Registry.Hive.AppKey(Pointer.nativeValue(result.value.pointer))
    }
    else null
  }

  override fun closeKey(hkey: Win32Registry.Hive.AppKey) {
    // Pointer.createConstant rebuilds a pointer from the stored address. A failed close is only
    // logged, so the caller cannot detect it.
    val status = Advapi32.INSTANCE.RegCloseKey(WinReg.HKEY(Pointer.createConstant(hkey.hkey)))
    if (status != WinError.ERROR_SUCCESS) {
      Logger.error("Failed to close private registry app key: $status")
    }
  }

  override fun watchValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, callback: (String?) -> Unit): AutoCloseable =
    Win32RegistryHelper.watchRegValue(hkey.hkey, subKey, valueName, callback)

  override fun watchIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, callback: (Int?) -> Unit): AutoCloseable =
    Win32RegistryHelper.watchRegIntValue(hkey.hkey, subKey, valueName, callback)
}
