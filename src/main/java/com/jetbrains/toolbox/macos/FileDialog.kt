package com.jetbrains.toolbox.macos

import com.jetbrains.JBRFileDialog
import java.awt.FileDialog
import java.awt.Window
import java.io.File
import javax.swing.JDialog
import javax.swing.JFrame

/**
 * @param parentWindow parent window
 * @param initialSelection path to a root directory or path to a selected file
 */
fun macChooseDirectory(parentWindow: Window, initialSelection: String): String {
    // Only JFrame and JDialog parents are accepted; any other Window fails with
    // IllegalStateException.
    val dialog = when (parentWindow) {
        is JFrame -> FileDialog(parentWindow)
        is JDialog -> FileDialog(parentWindow)
        else -> error("unknown window type ${parentWindow::class.qualifiedName}")
    }

    dialog.file = initialSelection
    val jbrDialog = JBRFileDialog.get(dialog)
    // hint 2 switches the native dialog to directory selection
    jbrDialog?.let { it.hints = it.hints or 2 }
    // An AWT FileDialog is modal by default, so this call blocks until the user closes the dialog.
    dialog.isVisible = true

    // A null file means the dialog was cancelled, so the initial selection is returned unchanged.
    // If a plain file was picked, its parent directory is returned.
    return dialog.file?.let { file ->
        val selectedFile = File(dialog.directory, file)
        if (selectedFile.isDirectory) selectedFile.absolutePath else selectedFile.parentFile.absolutePath
    } ?: initialSelection
}
