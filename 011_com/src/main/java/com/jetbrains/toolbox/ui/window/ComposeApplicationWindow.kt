/*
 * Adapts a Compose-backed frame or dialog to ApplicationWindow, exposing its native handle, AWT
 * window and size. Shortcuts added through addShortcut are kept in a list. onPreviewKeyEvent runs
 * the preview-phase shortcuts, while onKeyEvent runs the others and falls back to
 * defaultKeyAction. Closing the window calls dispose, which detaches the close listener and drops
 * all shortcuts.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.ComposeBaseWindow
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.input.Hotkey

internal class ComposeApplicationWindow(
  private val composeWindow: ComposeBaseWindow,
  private val focusListener: ToolboxWindowFocusListener?,
  private val coroutineScope: CoroutineScope
) : ApplicationWindow {

  override val handle: Long
    get() = composeWindow.getWindowHandle()

  override val window: Window?
    get() = composeWindow.getWindow()

  override val size: Size
    get() = window?.let { Size(it.width.toFloat(), it.height.toFloat()) } ?: Size.Unspecified

  /**
   * The pixel numbers are reused unchanged as dp values, so a window 800 by 600 pixels gives
   * 800.dp by 600.dp. An unspecified size stays unspecified.
   */
  override val dpSize: DpSize
    get() = size.let {
      if (it == Size.Unspecified) DpSize.Unspecified
      else DpSize(width = it.width.dp, height = it.height.dp)
    }

  private val shortcuts = mutableListOf<Shortcut>()

  /**
   * Holds one handler per event type. onKeyEvent uses it for every non-key-down event, and for a
   * key-down that no non-preview shortcut matches. A missing entry counts as unhandled.
   */
  override val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean> =
    linkedMapOf()

  private val windowListener = object : WindowAdapter() {
    override fun windowClosing(e: WindowEvent) {
      dispose()
    }
  }

  override fun createFileDialog(): FileDialog {
    return when (composeWindow) {
      is ComposeBaseWindow.Frame -> FileDialog(composeWindow.value)
      is ComposeBaseWindow.Dialog -> FileDialog(composeWindow.value)
    }
  }

  init {
    composeWindow.getWindow().addWindowListener(windowListener)
  }

  fun dispose() {
    composeWindow.getWindow().removeWindowListener(windowListener)
    shortcuts.clear()
  }

  fun onPreviewKeyEvent(key: KeyEvent): Boolean {
    if (key.type != KeyEventType.KeyDown) return false

    // any stops at the first action that returns true. With two matches where the first returns
    // true, the second never runs. If all of them return false, the event is reported unhandled.
    val matchedShortcuts = shortcuts.filter { it.hotkey.matches(key) && it.isOnPreviewEvent }
    if (matchedShortcuts.isEmpty()) return false
    return matchedShortcuts.any { it.action() }
  }

  private fun callDefaultKeyAction(keyEvent: KeyEvent): Boolean {
    return defaultKeyAction[keyEvent.type]?.invoke(keyEvent) ?: false
  }

  fun onKeyEvent(key: KeyEvent): Boolean {
    if (key.type != KeyEventType.KeyDown) return callDefaultKeyAction(key)

    val matchedShortcuts = shortcuts.filter { it.hotkey.matches(key) && !it.isOnPreviewEvent }
    if (matchedShortcuts.isEmpty()) return callDefaultKeyAction(key)
    return matchedShortcuts.any { it.action() }
  }

  override fun preventWindowFocusLoss(action: () -> Unit) {
    if (focusListener != null) {
      focusListener.setEnabled(false)
      action()

      // Re-enabling runs as a coroutine on the Swing dispatcher, so it happens after action has
      // returned. On Windows it also waits 200 ms first.
      coroutineScope.launch(Dispatchers.Swing) {
        if (OS.isWindows()) {
          // On Windows, wait briefly before focus tracking is re-enabled
          delay(200.milliseconds)
        }
        focusListener.setEnabled(true)
      }
    } else {
      action()
    }
  }

  /**
   * Matching filters the list in order, so shortcuts with the same hotkey are tried in the order
   * they were added.
   */
  override fun addShortcut(
    hotkey: Hotkey,
    onPreviewEvent: Boolean,
    action: () -> Boolean
  ): Shortcut {
    return Shortcut(hotkey, onPreviewEvent, action)
      .also { shortcuts.add(it) }
  }

  override fun removeShortcut(shortcut: Shortcut) {
    shortcuts.remove(shortcut)
  }
}
