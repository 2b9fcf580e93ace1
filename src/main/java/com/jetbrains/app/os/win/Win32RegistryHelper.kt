/*
 * Wraps JNA registry calls in helpers that log each Win32Exception and return null, an empty list
 * or nothing. Reads open the key with KEY_READ plus a 32- or 64-bit view flag and close it in
 * finally. Writes create the key and then set the value. The watch functions pair RegValueWatcher
 * with a fresh read on each notification, delivered as a callback or as a Flow of changed values.
 * Recursive deletion walks subkeys before removing values and the key, and
 * unregisterProtocolHandler uses it on a per-user Classes entry.
 */
package com.jetbrains.app.os.win

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinReg.HKEY
import com.sun.jna.platform.win32.WinReg.HKEYByReference
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object Win32RegistryHelper {
    private val LOG: Logger = Logger.tag("Win32RegistryHelper")
    /**
     * Reads with an empty relative path so the value comes from the key already opened with the
     * chosen view. A non-null value of any type is turned into a string with toString.
     */
    fun readRegValue(hkey: HKEY, subKey: String, valueName: String, wow6432: Boolean = false): String? {
        return try {
            val phkKey = HKEYByReference()
            val rc = Advapi32.INSTANCE.RegOpenKeyEx(
                hkey, subKey, 0,
                WinNT.KEY_READ or if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY,
                phkKey,
            )
            if (rc != WinError.ERROR_SUCCESS) {
                // Thrown into this function's own catch, so a failure to open is logged and
                // returns null just like a failure to read.
                throw Win32Exception(rc)
            }
            try {
                (Advapi32Util.registryGetValue(phkKey.value, "", valueName))?.toString()
            } finally {
                Advapi32Util.registryCloseKey(phkKey.value)
            }
        } catch (t: Win32Exception) {
            LOG.warn("Unable to read registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
            null
        }
    }

    /**
     * Same open, read and close pattern as readRegValue. Any Win32Exception from opening or
     * reading gives null.
     */
    fun readRegIntValue(hkey: HKEY, subKey: String, valueName: String, wow6432: Boolean = false): Int? {
        return try {
            val phkKey = HKEYByReference()
            val rc = Advapi32.INSTANCE.RegOpenKeyEx(
                hkey, subKey, 0,
                WinNT.KEY_READ or if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY,
                phkKey,
            )
            if (rc != WinError.ERROR_SUCCESS) {
                throw Win32Exception(rc)
            }
            try {
                Advapi32Util.registryGetIntValue(phkKey.value, "", valueName)
            } finally {
                Advapi32Util.registryCloseKey(phkKey.value)
            }
        } catch (t: Win32Exception) {
            LOG.warn("Unable to read registry int key $hkey\\$subKey valueName '$valueName': ${t.message}")
            null
        }
    }

    /**
     * The key is created first so the set call does not fail when the path is missing. Both calls
     * use the same view. Failures are only logged, and the caller cannot tell.
     */
    fun writeRegValue(hkey: HKEY, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
        val branch = if (wow6432) {
            WinNT.KEY_WOW64_32KEY
        } else {
            WinNT.KEY_WOW64_64KEY
        }
        try {
            Advapi32Util.registryCreateKey(hkey, subKey, branch)
            Advapi32Util.registrySetStringValue(hkey, subKey, valueName, value, branch)
        } catch (t: Win32Exception) {
            LOG.warn("Unable to write registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
        }
    }

    /**
     * Unlike writeRegValue, wow6432 has no default value here.
     */
    fun writeRegIntValue(hkey: HKEY, subKey: String, valueName: String, value: Int, wow6432: Boolean) {
        val branch = if (wow6432) {
            WinNT.KEY_WOW64_32KEY
        } else {
            WinNT.KEY_WOW64_64KEY
        }
        try {
            Advapi32Util.registryCreateKey(hkey, subKey, branch)
            Advapi32Util.registrySetIntValue(hkey, subKey, valueName, value, branch)
        } catch (t: Win32Exception) {
            LOG.warn("Unable to write registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
        }
    }

    /**
     * The callback runs on the watcher thread and receives null when the read fails. Closing the
     * returned object stops the thread.
     */
    fun watchRegIntValue(hkey: HKEY, subKey: String, valueName: String, callback: (Int?) -> Unit): AutoCloseable {
        return RegValueWatcher(hkey, subKey, valueName) {
            callback(readRegIntValue(hkey, subKey, valueName, false))
        }
    }

    fun watchRegValue(hkey: HKEY, subKey: String, valueName: String, callback: (String?) -> Unit): AutoCloseable {
        return RegValueWatcher(hkey, subKey, valueName) {
            callback(readRegValue(hkey, subKey, valueName, false))
        }
    }

    fun watchRegIntValueAsFlow(hkey: HKEY, subKey: String, valueName: String): Flow<Int> =
        callbackFlow {
            // Read initial value
            var lastValue: Int? = readRegIntValue(hkey, subKey, valueName, false)
            lastValue?.let { trySend(it) }

            // Watch for changes and only emit when the value actually changes
            val watcher = RegValueWatcher(hkey, subKey, valueName) {
                val newValue = readRegIntValue(hkey, subKey, valueName, false)
                if (newValue != null && newValue != lastValue) {
                    lastValue = newValue
                    // trySend does not suspend the watcher thread, and its result is ignored.
                    trySend(newValue)
                }
            }

            // Keeps the flow active until the collector cancels, then stops the watcher thread.
            awaitClose {
                watcher.close()
            }
        }

    /**
     * Depth-first: subkeys are deleted before values and the key itself. Example: for "A\\B" with
     * subkey "C", it deletes "A\\B\\C", then the values of "A\\B", then "A\\B". If the key is
     * missing, both listings return empty lists and only the final delete logs a warning.
     */
    fun deleteRegKeyRecursively(hKey: HKEY, subKey: String) {
        listRegKeys(hKey, subKey).forEach {
            deleteRegKeyRecursively(hKey, "$subKey\\$it")
        }

        listRegValues(hKey, subKey).forEach {
            deleteRegValue(hKey, subKey, it)
        }

        deleteRegKey(hKey, subKey)
    }

    fun deleteRegKey(hkey: HKEY, subKey: String) {
        try {
            Advapi32Util.registryDeleteKey(hkey, subKey)
        } catch (t: Win32Exception) {
            LOG.warn("Unable to delete registry key $hkey\\$subKey: ${t.message}")
        }
    }

    fun deleteRegValue(hkey: HKEY, subKey: String, valueName: String) {
        try {
            Advapi32Util.registryDeleteValue(hkey, subKey, valueName)
        } catch (t: Win32Exception) {
            LOG.warn("Unable to delete registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
        }
    }

    fun listRegKeys(hkey: HKEY, subKey: String, wow6432: Boolean = false): List<String> {
        val branch = if (wow6432) {
            WinNT.KEY_WOW64_32KEY
        } else {
            WinNT.KEY_WOW64_64KEY
        }
        return try {
            Advapi32Util.registryGetKeys(hkey, subKey, branch).toList()
        } catch (t: Win32Exception) {
            // A missing key is logged only at info level, since recursive deletion and listing can
            // reach keys that do not exist.
            if (t.errorCode == WinError.ERROR_FILE_NOT_FOUND) {
                LOG.info("Unable to list registry keys at $hkey\\$subKey, the key is missing")
            } else {
                LOG.warn("Unable to list registry keys at $hkey\\$subKey: ${t.message}")
            }
            emptyList()
        }
    }

    fun listRegValues(hkey: HKEY, subKey: String, wow6432: Boolean = false): List<String> {
        val branch = if (wow6432) {
            WinNT.KEY_WOW64_32KEY
        } else {
            WinNT.KEY_WOW64_64KEY
        }
        return try {
            Advapi32Util.registryGetValues(
                hkey,
                subKey,
                branch
            ).keys.toList()
        } catch (t: Win32Exception) {
            LOG.warn("Unable to list registry values at $hkey\\$subKey: ${t.message}")
            emptyList()
        }
    }

    /**
     * Returns true whatever happens, because deleteRegKeyRecursively only logs its failures.
     */
    fun unregisterProtocolHandler(urlScheme: String): Boolean {
        val hkey = WinReg.HKEY_CURRENT_USER
        deleteRegKeyRecursively(hkey, "Software\\Classes\\${urlScheme}")
        return true
    }
}
