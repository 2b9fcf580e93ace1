/*
 * Starts a Windows process in a new console through CreateProcessW with an explicit Unicode
 * environment and working directory, and does not wait for it. The arguments are quoted into the
 * whole command line, so callers pass the program name first. A failed call raises Win32Exception,
 * and the thread and process handles are closed whether the call succeeds or fails.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.app.os.win.Win32ArgumentHelper
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import java.nio.file.Path

internal fun startWindowsConsoleProcess(
    executable: Path,
    arguments: List<String>,
    workingDirectory: Path,
    environment: Map<String, String>,
) {
    // CreateProcessW requires cb to hold the structure's size.
    val startupInfo = WinBase.STARTUPINFO().apply { cb = WinDef.DWORD(size().toLong()) }
    val processInformation = WinBase.PROCESS_INFORMATION()
    val environmentBlock = windowsEnvironmentBlock(environment)
    // CreateProcessW may write into the command-line buffer, so it is passed as a mutable char
    // array that ends in NUL.
    val commandLine = arguments.joinToString(prefix = "", separator = " ", postfix = "\u0000") {
        Win32ArgumentHelper.quoteArgument(it)
    }.toCharArray()
    try {
        val created = Kernel32.INSTANCE.CreateProcessW(
            executable.toString(),
            commandLine,
            null,
            null,
            false,
            WinDef.DWORD((WinBase.CREATE_NEW_CONSOLE or WinBase.CREATE_UNICODE_ENVIRONMENT).toLong()),
            environmentBlock,
            workingDirectory.toString(),
            startupInfo,
            processInformation,
        )
        if (!created) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    } finally {
        processInformation.hThread.closeHandle()
        processInformation.hProcess.closeHandle()
    }
}

/**
 * Null, invalid and null-pointer handles, such as those left after a failed CreateProcessW, are
 * skipped.
 */
private fun WinNT.HANDLE?.closeHandle() {
    if (this != null && this != WinBase.INVALID_HANDLE_VALUE && pointer != Pointer.NULL) {
        Kernel32.INSTANCE.CloseHandle(this)
    }
}
