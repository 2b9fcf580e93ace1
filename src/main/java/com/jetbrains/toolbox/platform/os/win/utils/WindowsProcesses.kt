package com.jetbrains.toolbox.platform.os.win.utils

import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import okio.Path
import okio.Path.Companion.toPath

public object WindowsProcesses {
  /**
   * Gets full path of the executable of the process with specified [pid] on Windows
   *
   * @param[pid] PID of the process
   * @return Full path to the executable or `null`
   */
  public fun getExecutablePath(pid: Pid): Path? {
    val kernel32 = Kernel32.INSTANCE
    val process = kernel32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid.value.toInt())
    // Null when the process does not exist or access is denied.
    if (process == null) {
      return null
    }
    val pathSize = WinDef.MAX_PATH
    val pointer = CharArray(pathSize)
    val nSize = IntByReference(pointer.size)
    // Flag 0 requests a Win32-format path; nSize gives the buffer length in characters.
    val queried = kernel32.QueryFullProcessImageName(process, 0, pointer, nSize)
    kernel32.CloseHandle(process)
    if (!queried) {
      return null
    }
    // Conversion stops at the first NUL character.
    return Native.toString(pointer).toPath()
  }
}
