package com.jetbrains.toolbox.linux

import java.awt.Window
import java.io.File
import javax.swing.JFileChooser

/**
 * The Linux directory picker: a modal Swing chooser over [parentWindow], opened at [initialSelection].
 * Like the macOS one, a cancelled dialog returns [initialSelection] unchanged.
 */
fun linuxChooseDirectory(parentWindow: Window, initialSelection: String): String {
  val chooser = JFileChooser(File(initialSelection))
  chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
  return if (chooser.showOpenDialog(parentWindow) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else initialSelection
}
