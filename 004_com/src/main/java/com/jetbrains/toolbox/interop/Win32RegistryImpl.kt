/*
 * Implements registry access for Windows by passing reads, writes, deletes, listings and watches
 * straight to Win32Integration, with the hive, sub-key and flags unchanged. Private app hives are
 * the exception: they are opened and closed directly through Advapi32 over JNA. loadAppKey turns a
 * hive file into an AppKey that holds the raw native handle as a Long. That AppKey can then be
 * passed as a Hive to the other operations until closeKey releases it.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import okio.Path
import org.tinylog.kotlin.Logger

class Win32RegistryImpl : Win32Registry {

    override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): String? =
      Win32Integration.readRegValue(hkey, subKey, valueName, wow6432)

    override fun writeValue(
      hkey: Win32Registry.Hive,
      subKey: String,
      valueName: String,
      value: String,
      wow6432: Boolean,
    ) = Win32Integration.writeRegValue(hkey, subKey, valueName, value, wow6432)

    override fun readIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): Int? =
      Win32Integration.readRegIntValue(hkey, subKey, valueName, wow6432)

    override fun writeIntValue(
      hkey: Win32Registry.Hive,
      subKey: String,
      valueName: String,
      value: Int,
      wow6432: Boolean,
    ) = Win32Integration.writeRegIntValue(hkey, subKey, valueName, value, wow6432)

    /**
     * Unlike the read, write and list methods, the delete methods take no wow6432 flag, so they
     * pass no registry view choice on.
     */
    override fun deleteKeyRecursively(hKey: Win32Registry.Hive, subKey: String) =
      Win32Integration.deleteRegKeyRecursively(hKey, subKey)

    override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) =
      Win32Integration.deleteRegKey(hkey, subKey)

    override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) =
      Win32Integration.deleteRegValue(hkey, subKey, valueName)

    override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> =
      Win32Integration.listRegKeys(hkey, subKey, wow6432)

    override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> =
      Win32Integration.listRegValues(hkey, subKey, wow6432)

    override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? {
        val handle = WinReg.HKEYByReference()
        // The hive file is opened read-only; the last two arguments are the options and reserved
        // fields, both zero.
        val rc = Advapi32.INSTANCE.RegLoadAppKey(
            file.toString(),
            handle,
            WinNT.KEY_READ,
            0,
            0,
        )
        // Any non-success code gives null, so callers cannot tell a missing file from a denied
        // open.
        return if (rc == WinError.ERROR_SUCCESS) {
            // The handle is kept as a plain native address, so Hive needs no JNA types; closeKey
            // rebuilds the HKEY from it.
            Win32Registry.Hive.AppKey(Pointer.nativeValue(handle.value.pointer))
        } else {
            null
        }
    }

    override fun closeKey(hkey: Win32Registry.Hive.AppKey) {
        // The AppKey must hold an address returned by loadAppKey for the rebuilt HKEY to name a
        // real open key.
        val res = Advapi32.INSTANCE.RegCloseKey(WinReg.HKEY(Pointer.createConstant(hkey.hkey)))
        // A failed close is only logged, never thrown.
        if (res != WinError.ERROR_SUCCESS) {
            Logger.error("Failed to close private registry app key: $res")
        }
    }

    override fun watchValue(
      hkey: Win32Registry.Hive,
      subKey: String,
      valueName: String,
      callback: (String?) -> Unit,
    ): AutoCloseable =
      Win32Integration.watchRegValue(hkey, subKey, valueName, callback)

    override fun watchIntValue(
      hkey: Win32Registry.Hive,
      subKey: String,
      valueName: String,
      callback: (Int?) -> Unit,
    ): AutoCloseable =
      Win32Integration.watchRegIntValue(hkey, subKey, valueName, callback)

}
