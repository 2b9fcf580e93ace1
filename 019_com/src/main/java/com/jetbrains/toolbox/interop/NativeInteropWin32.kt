/*
 * Declares a JNA binding to the jetbrains-toolbox-interop native library for shortcut files,
 * connection status, Explorer selection and Visual Studio instance enumeration. One instance is
 * created when the companion is initialized and is returned by getInstance.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions

private interface NativeInteropWin32 : Library {
  fun createLnkFile(lnkPath: WString, targetPath: WString, arguments: WString?, description: WString): Boolean
  fun readLnkFile(lnkPath: WString): LnkInfo
  fun freeLnkInfo(info: LnkInfo)

  fun isUnrestrictedConnection(): Boolean

  fun openExplorerAndSelect(path: WString): Boolean

  fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback): Boolean

  companion object {
    private val instance = createInstance()

    private fun createInstance(): NativeInteropWin32 {
      // This check runs outside the try, so on a non-Windows OS the failure propagates instead of
      // producing the fallback.
      require(Os.isWindows()) { "Not Windows" }

      try {
        // UNICODE_OPTIONS selects the wide-character Win32 mappings; any Throwable from loading,
        // including link errors, is caught and replaced by the stub below.
        return Native.load<NativeInteropWin32>("jetbrains-toolbox-interop", NativeInteropWin32::class.java, W32APIOptions.UNICODE_OPTIONS)
      }
      catch (t: Throwable) {
        // Fallback used when the native library cannot be loaded
        return object : NativeInteropWin32 {
          /**
           * The stub returns neutral results: false for actions, no-ops for freeing, and no
           * callbacks from enumeration.
           */
          override fun createLnkFile(lnkPath: WString, targetPath: WString, arguments: WString?, description: WString): Boolean = false

          /**
           * Reading a shortcut has no neutral result, so the stub throws instead.
           */
          override fun readLnkFile(lnkPath: WString): LnkInfo =
            throw UnsupportedOperationException("Native interop library is not available")

          override fun freeLnkInfo(info: LnkInfo) {}

          /**
           * Without the library, callers are told the connection is unrestricted.
           */
          override fun isUnrestrictedConnection(): Boolean = true

          override fun openExplorerAndSelect(path: WString): Boolean = false

          override fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback): Boolean = false
        }
      }
    }

    /**
     * Returns the instance backed by the "jetbrains-toolbox-interop" native library,
     * or a fallback instance when the library could not be loaded.
     */
    fun getInstance(): NativeInteropWin32 = instance
  }
}
