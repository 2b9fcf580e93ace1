/*
 * Shows the native Windows folder chooser and returns the user's selection as a string.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef

/**
 * The numeric window handle is wrapped as a constant JNA pointer so it can be passed as an HWND.
 */
fun win32ChooseDirectory(windowHandle: Long, initialSelection: String): String =
  NativeInteropWin32.selectFolder(WinDef.HWND(Pointer.createConstant(windowHandle)), WString(initialSelection)).toString()
