package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.linux.linuxChooseDirectory
import com.jetbrains.toolbox.macos.macChooseDirectory
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.win32.win32ChooseDirectory
import java.awt.Window

/**
 * Opens a native directory picker dialog.
 *
 * @param parentWindow (Linux, macOS only) The parent AWT window that owns the dialog. Ignored on Windows.
 * @param windowHandle The platform window handle of the parent window. Used on Windows only.
 * @param initialSelection The initial directory to show in the picker.
 * @return The selected directory path.
 */
fun chooseDirectory(parentWindow: Window, windowHandle: Long, initialSelection: String): String {
    // Windows uses only the window handle, and Linux and macOS use only the AWT window. Callers
    // must supply both on every platform.
    return when (Os.current) {
        Os.Windows -> win32ChooseDirectory(windowHandle, initialSelection)
        Os.Linux -> linuxChooseDirectory(parentWindow, initialSelection)
        Os.Mac -> macChooseDirectory(parentWindow, initialSelection)
    }
}
