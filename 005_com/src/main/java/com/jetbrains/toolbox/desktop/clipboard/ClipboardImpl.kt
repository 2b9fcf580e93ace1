/*
 * Reads the current system clipboard and converts its contents through toClipboardContent,
 * returning null when the clipboard is empty or nothing converts.
 */
package com.jetbrains.toolbox.desktop.clipboard

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.Transferable

object ClipboardImpl {
  fun getContent(): ClipboardContent? {
    val contents = systemClipboard.getContents(null)
    return contents?.let { toClipboardContent(it) }
  }

  private val systemClipboard = Toolkit.getDefaultToolkit().systemClipboard
}
