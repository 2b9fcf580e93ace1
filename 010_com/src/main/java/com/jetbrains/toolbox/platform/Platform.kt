package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.interop.Win32DwmApi
import com.jetbrains.toolbox.interop.Win32UxTheme
import com.jetbrains.toolbox.ui.ComposeBaseWindow
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor
import sun.awt.windows.WComponentPeer

/**
 * Failures reaching the native handle or DWM are only logged, so the window still opens without
 * the shadow.
 */
fun setupWindowPlatformSpecific(composeWindow: ComposeBaseWindow) {

  try {
    // The cast holds only for Windows AWT peers; otherwise it throws into the catch below.
    val hWnd = WinDef.HWND(Pointer((AWTAccessor.getComponentAccessor().getPeer(composeWindow.window) as WComponentPeer).hWnd))
    enableVistaShadow(hWnd)
  }
  catch (t: Throwable) {
    Logger.error(t)
  }
}

private fun enableVistaShadow(hWnd: WinDef.HWND) {
  val m = Win32UxTheme.MARGINS(1, 1, 1, 1)
  // ensure this to have a shadow (see doc in Windows API about what extending a frame means)
  Win32DwmApi.INSTANCE.DwmExtendFrameIntoClientArea(hWnd, m)

  // attribute 2 (non-client rendering policy) set to 2 (enabled)
  val flag = IntByReference(2)
  val pointer = flag.pointer
  // 4 is the byte size of the int behind pointer.
  Win32DwmApi.INSTANCE.DwmSetWindowAttribute(hWnd, WinDef.DWORD(2), pointer, WinDef.DWORD(4))

}

private val HWND_TOP = WinDef.HWND(Pointer.createConstant(0))
private val HWND_TOPMOST = WinDef.HWND(Pointer.createConstant(-1))
