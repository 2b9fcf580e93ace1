/*
 * Binds a native Windows helper library through JNA and exposes its functions as static-style
 * calls on the interface's companion. The library is loaded once. If loading throws, a stub takes
 * its place: most of its methods report failure or return their input, and the connection check
 * reports unrestricted.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.W32APIOptions

interface NativeInteropWin32 : Library {
	fun createLnkFile(filename: WString, target: WString, iconpath: WString?, description: WString): Boolean
	fun readLnkFile(filename: WString): LnkInfo
	fun freeLnkInfo(info: LnkInfo)
	fun isUnrestrictedConnection(): Boolean
	fun openExplorerAndSelect(filename: WString): Boolean
	fun enumerateVisualStudio2017PlusInstances(visitor: VisualStudio2017InstanceCallback): Boolean
	fun selectFolder(hwnd: WinDef.HWND, initialFolder: WString): WString

	/**
	 * Callers call the functions on the interface's name: the companion forwards them to the instance
	 * built once, on first access to the companion.
	 */
	companion object : NativeInteropWin32 by createInstance()
}

private fun createInstance(): NativeInteropWin32 {
			// This check sits outside the try, so on other systems the failure propagates out of
			// the companion's initialization instead of yielding the stub.
			require(Os.isWindows) { "Not Windows" }
			return try {
				// UNICODE_OPTIONS makes JNA pass strings as wide characters and call the
				// W-suffixed entry points.
				Native.load<NativeInteropWin32>("jetbrains-toolbox-interop", NativeInteropWin32::class.java,
					W32APIOptions.UNICODE_OPTIONS)
			}
			catch (t: Throwable) {
				object : NativeInteropWin32 {
					override fun isUnrestrictedConnection(): Boolean = true
					override fun openExplorerAndSelect(filename: WString) = false
					override fun createLnkFile(filename: WString, target: WString, iconpath: WString?, description: WString) =
						false

					override fun readLnkFile(filename: WString) = LnkInfo()
					override fun freeLnkInfo(info: LnkInfo) {}
					override fun enumerateVisualStudio2017PlusInstances(visitor: VisualStudio2017InstanceCallback) = false
					// As if the user had confirmed the initial folder.
					override fun selectFolder(hwnd: WinDef.HWND, initialFolder: WString) = initialFolder
				}
			}
}
